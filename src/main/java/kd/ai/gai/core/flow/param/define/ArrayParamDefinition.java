/*
 * Describes an array parameter whose elements all follow one item definition, and turns loose
 * input into a List by handing every element to that item definition's narrow. Setting the
 * direction is pushed down to the item definition, and so is a PRIVATE visibility, so the element
 * definition keeps pace with the array. A constant is stored only after it passes through narrow,
 * so the stored list holds converted elements. forJson walks such a list the other way, giving
 * each element to the item definition's forJson.
 */
package kd.ai.gai.core.flow.param.define;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.ai.gai.core.flow.param.dimension.ParamDirection;
import kd.ai.gai.core.flow.param.dimension.ParamSource;
import kd.ai.gai.core.flow.param.dimension.ParamType;
import kd.ai.gai.core.flow.param.dimension.ParamVisibility;
import kd.ai.gai.core.flow.param.validate.JsonValidator;
import kd.ai.gai.flow.dt.CollectionDataType;
import kd.ai.gai.flow.dt.DataType;
import kd.bos.dataentity.resource.ResManager;

public class ArrayParamDefinition extends ParamDefinition implements CollectionDataType, JsonValidator {

    /**
     * Element definition used by narrow, forJson, getElementType and toDetailedString; the
     * constructor and setItemDefinition refuse null, and only clearItemDefinition sets it to null.
     */
    private ParamDefinition itemDefinition;
    /**
     * Constant list as produced by narrow; isConstant needs it to be non-null as well as a
     * CONSTANT source.
     */
    private List<Object> constantList;

    /**
     * 创建数组参数定义
     *
     * @param name 参数名称
     * @param itemDefinition 数组元素定义
     */
    public ArrayParamDefinition(String name, ParamDefinition itemDefinition) {
        super(name);
        if (itemDefinition == null) {
            throw new IllegalArgumentException(ResManager.loadKDString("数组项定义(itemDefinition)不能为空", "ArrayParamDefinition_0", "ai-gai-core"));
        }
        this.itemDefinition = itemDefinition;
    }

    @Override
    public ParamType getType() {
        return ParamType.ARRAY;
    }

    @Override
    public void setDirection(ParamDirection direction) {
        super.setDirection(direction);
        // 同时更新子元素的方向
        if (itemDefinition != null) {
            // Keeps the element's direction equal to the array's each time the array's direction
            // changes.
            itemDefinition.setDirection(direction);
        }
    }

    @Override
    public void setVisibility(ParamVisibility visibility) {
        super.setVisibility(visibility);
        // 如果是PRIVATE,同时更新项目定义的可见性
        if (visibility == ParamVisibility.PRIVATE && itemDefinition != null) {
            itemDefinition.setVisibility(ParamVisibility.PRIVATE);
        }
    }

    public ParamDefinition getItemDefinition() {
        return itemDefinition;
    }

    public void setItemDefinition(ParamDefinition itemDefinition) {
        if (itemDefinition == null) {
            throw new IllegalArgumentException(ResManager.loadKDString("数组项定义(itemDefinition)不能为空", "ArrayParamDefinition_0", "ai-gai-core"));
        }
        this.itemDefinition = itemDefinition;
    }

    public void clearItemDefinition() {
        this.itemDefinition = null;
    }

    @Override
    public boolean isConstant() {
        return source == ParamSource.CONSTANT && constantList != null;
    }

    @Override
    public Object getConstantValue() {
        return constantList;
    }

    @Override
    protected void setConstantValueInternal(Object value) {
        // Going through narrow means a JSON string, comma list, Java array or single value is
        // stored as a List of converted elements; the unchecked cast holds because narrow either
        // returns an ArrayList or throws.
        constantList = (List<Object>) narrow(value);
    }

    @Override
    protected void validateConstantType(Object value) {
        // 不做检查
    }


    @Override
    public DataType getElementType() {
        return itemDefinition;
    }

    public <T> List<T> getListValue(Object rootValue) {
        Object value = getValue(rootValue);
        // Anything from getValue that is not a List, null included, yields an immutable empty list
        // rather than null.
        return value instanceof List ? (List<T>) value : Collections.emptyList();
    }

    @Override
    public Object narrow(Object outerValue) {
        return narrow(outerValue, NarrowOptions.defaultOptions);
    }

    // 将List、数组、JSON数组字符串、逗号分隔字符串或单个值转换为列表
    @Override
    public Object narrow(Object outerValue, NarrowOptions narrowOptions) {
        // Null narrows to a new empty mutable list, not to null.
        if (outerValue == null) {
            return new ArrayList<>(1);
        }

        try {
            if (outerValue instanceof List) {
                List<?> inputList = (List<?>) outerValue;
                List<Object> resultList = new ArrayList<>(inputList.size());
                for (Object item : inputList) {
                    // Each element is converted by the item definition, so an item that is itself
                    // an array definition recurses through its own narrow.
                    resultList.add(itemDefinition.narrow(item, narrowOptions));
                }
                return resultList;
            } else if (outerValue.getClass().isArray()) {
                int length = Array.getLength(outerValue);
                List<Object> resultList = new ArrayList<>(length);
                for (int i = 0; i < length; i++) {
                    Object item = Array.get(outerValue, i);
                    resultList.add(itemDefinition.narrow(item, narrowOptions));
                }
                return resultList;
            } else if (outerValue instanceof String) {
                String strValue = (String) outerValue;
                // Text that isJsonArray accepts is parsed by fastjson and the resulting list is
                // fed back through the List branch.
                if (isJsonArray(strValue)) {
                    try {
                        return narrow(JSON.parseArray(strValue), narrowOptions);
                    } catch (JSONException e) {
                        // If validContent returns normally, the parse failure is reported with the
                        // original string and the JSON exception as its cause.
                        validContent(strValue);
                        throw new IllegalArgumentException(
                                ResManager.loadKDString("无法将字符串解析为有效的JSON数组: %1$s", "ArrayParamDefinition_1", "ai-gai-core", strValue),
                                e);
                    }
                } else {
                    // Otherwise the text is split on commas and each trimmed, non-empty part is
                    // narrowed, e.g. "a, ,b" gives the two items "a" and "b"; a string of only
                    // spaces or commas gives an empty list.
                    String[] parts = strValue.split(",");
                    List<Object> resultList = new ArrayList<>(parts.length);
                    for (String part : parts) {
                        String trimmedPart = part.trim();
                        if (!trimmedPart.isEmpty()) {
                            resultList.add(itemDefinition.narrow(trimmedPart, narrowOptions));
                        }
                    }
                    // With no comma and one part, the whole untrimmed string is narrowed again as
                    // the single element, so surrounding spaces reach the item definition, e.g. "
                    // 5 " is passed as " 5 ", not "5".
                    if (resultList.size() == 1 && strValue.indexOf(',') == -1) {
                        // 没有分隔符，当作单值对待
                        List<Object> singleItemList = new ArrayList<>(1);
                        singleItemList.add(itemDefinition.narrow(strValue, narrowOptions));
                        return singleItemList;
                    }
                    return resultList;
                }
            } else {
                // 单个值，创建单元素列表
                List<Object> singleItemList = new ArrayList<>(1);
                // Any other value, e.g. Integer 3 or a Map, becomes a one-element list.
                singleItemList.add(itemDefinition.narrow(outerValue, narrowOptions));
                return singleItemList;
            }
        } catch (Exception e) {
            // IllegalArgumentExceptions from item conversion or JSON parsing pass through
            // unchanged; any other exception is wrapped with its message.
            if (e instanceof IllegalArgumentException) {
                throw (IllegalArgumentException) e;
            }
            throw new IllegalArgumentException(
                    ResManager.loadKDString("数组类型转换失败: %1$s", "ArrayParamDefinition_2", "ai-gai-core", e.getMessage()),
                    e);
        }
    }

    @Override
    public Object forJson(Object innerValue) {
        if (innerValue == null) {
            return null;
        }
        // The inner value must be a Collection, as narrow produces; null stays null here rather
        // than becoming an empty list.
        Collection<?> value = (Collection<?>) innerValue;
        List<Object> result = new ArrayList<>(value.size());
        for (Object item : value) {
            result.add(getItemDefinition().forJson(item));
        }
        return result;
    }

    @Override
    protected String toDetailedString(int level) {
        // Adds a line indented one level deeper than the array, then the item's description
        // rendered from level 0.
        StringBuilder sb = new StringBuilder(super.toDetailedString(level));
        sb.append("\r\n");
        for (int i = 0; i < level + 1; i++) sb.append("-- ");
        ParamDefinition itemDef = getItemDefinition();
        sb.append("items: ");
        if (itemDef != null) {
            String itemString = itemDef.toDetailedString(0);
            // When the item text holds " [" after at least one character, the name before it is
            // dropped: the type is written in brackets and the text resumes at nameEnd plus the
            // type name's length plus two; otherwise the whole item text is appended.
            int nameEnd = itemString.indexOf(" [");
            if(nameEnd > 0){
                sb.append("[").append(itemDef.getType()).append("]");
                sb.append(itemString.substring(nameEnd + itemDef.getType().toString().length() + 2));
            }else sb.append(itemString);
        } else {
            sb.append(ResManager.loadKDString("[未定义]", "ArrayParamDefinition_3", "ai-gai-core"));
        }
        return sb.toString();
    }
}
