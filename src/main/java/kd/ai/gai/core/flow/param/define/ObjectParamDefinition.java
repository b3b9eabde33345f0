/*
 * Describes an object parameter whose value is held as a map, with optional child definitions that
 * give each key its own rules. Values come in through narrow, which accepts a map, a JSON object
 * string or anything ObjectToParamValueConverter can turn into one. It hands each defined key to
 * its child definition, so nested objects are handled by recursion. forSave and forJson go the
 * other way, to a JSON string for storage and to a map trimmed to the defined keys.
 */
package kd.ai.gai.core.flow.param.define;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.flow.param.converter.ObjectToParamValueConverter;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;
import kd.ai.gai.core.flow.param.dimension.ParamSource;
import kd.ai.gai.core.flow.param.dimension.ParamType;
import kd.ai.gai.core.flow.param.dimension.ParamVisibility;
import kd.ai.gai.core.flow.param.validate.JsonValidator;
import kd.bos.dataentity.resource.ResManager;

/**
 * 对象参数定义
 */
public class ObjectParamDefinition extends ParamDefinition implements JsonValidator {

    /**
     * Child definitions, one per expected key. When the list is empty, narrow and forJson pass
     * maps through unchanged instead of filtering them.
     */
    private List<ParamDefinition> properties = new ArrayList<>();

    /**
     * Holds the narrowed constant. It stays null until setConstantValue gets a non-null value, and
     * isConstant is false while it is null.
     */
    private Map<String, Object> constantMap;

    public ObjectParamDefinition(String name) {
        super(name);
    }

    @Override
    public ParamType getType() {
        return ParamType.OBJECT;
    }

    @Override
    public void setDirection(ParamDirection direction) {
        // The new direction reaches only children already in the list. A property added later with
        // addProperty keeps its own direction, so set direction after the properties are in place.
        super.setDirection(direction);
        if (properties != null) {
            for (ParamDefinition property : properties) {
                property.setDirection(direction);
            }
        }
    }

    @Override
    public void setVisibility(ParamVisibility visibility) {
        super.setVisibility(visibility);
        // Only PRIVATE is pushed down. Setting PUBLIC on the object leaves each child's visibility
        // as it was, so a child made private earlier stays private.
        if (visibility == ParamVisibility.PRIVATE && properties != null) {
            for (ParamDefinition property : properties) {
                property.setVisibility(ParamVisibility.PRIVATE);
            }
        }
    }

    public List<ParamDefinition> getProperties() {
        return Collections.unmodifiableList(properties);
    }

    public void setProperties(List<ParamDefinition> properties) {
        // Copies the given list, so later changes to the caller's list do not reach this
        // definition. A null list throws NullPointerException here.
        this.properties = new ArrayList<>(properties);
    }

    public void addProperty(ParamDefinition property) {
        this.properties.add(property);
    }

    public ParamDefinition getProperty(String name) {
        // Returns the first child whose name matches, or null when none does. addProperty does not
        // reject duplicate names, so a later duplicate is never found here.
        return this.properties.stream()
            .filter(p -> p.getName().equals(name))
            .findFirst()
            .orElse(null);
    }

    public void clearProperties() {
        properties.clear();
    }

    @Override
    public boolean isConstant() {
        return source == ParamSource.CONSTANT && constantMap != null;
    }

    @Override
    public Object getConstantValue() {
        return constantMap;
    }

    /**
     * The value is run through narrow, so a JSON object string is stored as a parsed map and an
     * unconvertible value throws IllegalArgumentException. A null value leaves constantMap null.
     */
    @Override
    protected void setConstantValueInternal(Object value) {
        // 常量必须是Map类型（对象）
        this.constantMap = (Map<String, Object>)narrow(value);
    }

    /**
     * Accepts anything, because object constants are type-checked by narrow when
     * setConstantValueInternal stores them.
     */
    @Override
    protected void validateConstantType(Object value) {

    }

    /**
     * 将外部值（如输入参数/常量）转换为内部存储结构（如Map） 例如：JSON字符串 → Map<String,Object> Map<?,?> → 验证并转换属性类型
     */
    @Override
    public Object narrow(Object outerValue) {
        // Uses the shared NarrowOptions.defaultOptions, so single-argument callers such as
        // getValue get whatever that instance currently holds.
        return narrow(outerValue, NarrowOptions.defaultOptions);
    }

    @Override
    public Object narrow(Object outerValue, NarrowOptions narrowOptions) {
        if (outerValue == null) {
            return null; // 允许null值
        }

        try {
            // 1. 处理已为Map类型的值
            if (outerValue instanceof Map) {
                Map<?, ?> inputMap = (Map<?, ?>)outerValue;

                // 若无属性定义，直接返回原始Map
                if (getProperties().isEmpty()) {
                    // The same map instance is returned, not a copy, and its values are not
                    // converted.
                    return inputMap;
                }

                // 按属性定义转换每个属性值
                Map<String, Object> resultMap = new HashMap<>();
                for (ParamDefinition propDef : getProperties()) {
                    String propName = propDef.getName();
                    // Keys that no child defines are dropped. Example: with children a (required)
                    // and b (optional) and input {"b":1,"c":2}, b is narrowed by its definition
                    // and c is lost. The key a is missing but required, so a is stored with
                    // whatever a.narrow(null, ...) returns.
                    Object propValue = inputMap.get(propName); // 输入Map中获取属性值

                    // 属性缺失且非必填时跳过（不存入resultMap）
                    if (propValue == null && !propDef.isRequired()) {
                        continue;
                    }

                    // 用属性定义的narrow()转换值（递归处理嵌套类型）
                    resultMap.put(propName, propDef.narrow(propValue, narrowOptions));
                }
                return resultMap;
            }

            // 2. 处理JSON字符串类型的值
            if (outerValue instanceof String) {
                String strValue = (String)outerValue;
                // Strings that isJsonObject rejects are not parsed here and fall through to the
                // converter below.
                if (isJsonObject(strValue)) {
                    // fastjson's parseObject yields a JSONObject, which is a Map, so the recursive
                    // call takes the map branch and applies the child definitions.
                    try {
                        // JSON字符串 → Map<String,Object>
                        Map<String, Object> jsonMap = JSON.parseObject(strValue);
                        // 递归调用narrow()处理解析后的Map（复用Map处理逻辑）
                        return this.narrow(jsonMap, narrowOptions);
                    } catch (JSONException e) {
                        validContent(strValue);
                        throw new IllegalArgumentException(
                            // 无法将字符串解析为有效的JSON对象: %1$s
                            ResManager.loadKDString("无法将字符串解析为有效的JSON对象: %1$s",
                                "ObjectParamDefinition_0", "ai-gai-core", strValue), e);
                    }
                }
            }

            // 3. 其他类型转换
            try {
                // Reached for values that are neither maps nor recognised JSON object strings. Any
                // converter failure is replaced by an IllegalArgumentException naming the value's
                // class.
                return ObjectToParamValueConverter.toParamValue(this, outerValue);
            } catch (Exception e) {
                // 无法将类型 [%1$s] 的值 '[%2$s]' 转换为对象类型
                throw new IllegalArgumentException(ResManager.loadKDString(
                    "无法将类型 [%1$s] 的值 '[%2$s]' 转换为对象类型",
                    "ObjectParamDefinition_1", "ai-gai-core", outerValue.getClass().getName(), outerValue,
                    this.getType().getClass().getName()));
            }

        } catch (Exception e) {
            // IllegalArgumentException from the steps above or from a child's narrow passes
            // through unchanged, so nested messages are kept. Any other exception is wrapped with
            // its message.
            if (e instanceof IllegalArgumentException) {
                throw e; // 保留原始异常信息
            }
            throw new IllegalArgumentException(ResManager.loadKDString("对象类型转换失败: %1$s",
                "ObjectParamDefinition_2", "ai-gai-core", e.getMessage()), e);
        }
    }

    /**
     * Serialises the whole value, without the filtering to defined properties that forJson
     * applies.
     */
    @Override
    public Object forSave(Object innerValue) {
        // 对象Map转JSON字符串（用于持久化存储）
        return JSON.toJSONString(innerValue);
    }

    @Override
    public Object forJson(Object object) {
        // Map本身可直接序列化为JSON对象
        if (object == null) {
            return null;
        }
        if (!(object instanceof Map)) {
            throw new IllegalArgumentException(// 类型不匹配: 参数[%1$s]期望对象类型(Map)，实际为%2$s
                ResManager.loadKDString("类型不匹配: 参数[%1$s]期望对象类型(Map)，实际为%2$s",
                    "ObjectParamDefinition_4", "ai-gai-core", getName(), object.getClass().getName()));
        }
        Map<?, ?> map = (Map<?, ?>)object;
        if (getProperties().isEmpty()) {
            return map;
        }
        Map<String, Object> result = new HashMap<>();
        // 转换每个已定义的属性（递归处理嵌套类型）
        for (ParamDefinition property : getProperties()) {
            String propName = property.getName();
            // containsKey is used rather than a null check. A key present with a null value still
            // goes to the child's forJson, while absent and undefined keys are left out.
            if (map.containsKey(propName)) {
                result.put(propName, property.forJson(map.get(propName)));
            }
        }
        return result;
    }

    @Override
    protected String toDetailedString(int level) {
        // 基础信息 + 属性列表（递归显示嵌套参数）
        StringBuilder sb = new StringBuilder(super.toDetailedString(level));
        sb.append("\r\n");
        for (ParamDefinition property : getProperties()) {
            sb.append(property.toDetailedString(level + 1)).append("\r\n");
        }
        // 移除最后一个多余的换行符
        if (!getProperties().isEmpty()) {
            // The trailing CRLF is removed only when a child was appended. With no children the
            // result keeps the CRLF added after the base line. Example: an object with two
            // children gives three lines, each child prefixed by one more "-- " than the object.
            sb.setLength(sb.length() - "\r\n".length());
        }
        return sb.toString();
    }
}
