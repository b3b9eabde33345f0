/*
 * Renders a ParamDefinition tree as a sample JSON value. toValue wraps the recursive
 * convertToJsonValue; if anything throws, it logs the error and returns null instead. Constant
 * definitions produce their stored value, with DATE values turned into strings. Non-constant
 * objects recurse over their properties into a JSONObject, and arrays give either the converted
 * constant list or a single sample item. Non-constant basics give a fixed default for their type.
 * All methods are static and stateless.
 */
package kd.ai.gai.core.flow.param.converter;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.ai.gai.core.flow.param.define.ArrayParamDefinition;
import kd.ai.gai.core.flow.param.define.BasicParamDefinition;
import kd.ai.gai.core.flow.param.define.ObjectParamDefinition;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamSource;
import kd.ai.gai.core.flow.param.dimension.ParamType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 将ParamDefinition转换为JSON值的转换器
 * 支持OBJECT, ARRAY, 和 BASIC 类型的递归转换
 * 
 * DATE类型的值统一转为字符串输出，
 * 非常量DATE默认输出格式如 "2025-01-01T00:00:00"
 */
public class ParamDefinitionToJsonStringConverter {

    private static final Logger log = LoggerFactory.getLogger(ParamDefinitionToJsonStringConverter.class);

    /**
     * 将ParamDefinition转换为Value 包括Object/Array/Basic
     * @param paramDefinition 要转换的参数定义
     * @return 转换后的Json
     */
    public static Object toValue(ParamDefinition paramDefinition) {
        if (paramDefinition == null) {
            return null;
        }

        try {
            // Any exception, including a ClassCastException when a definition's type does not
            // match its subclass, ends as null after logging.
            return convertToJsonValue(paramDefinition);
        } catch (Exception e) {
        	// 如果转换失败，记录错误并返回null而不抛出异常
        	log.error("Failed to convert ParamDefinition to value. ParamDefinition: {}, Error: {}", paramDefinition, e.getMessage(), e);
            return null;
        }
    }

    /**
     * 将ParamDefinition转换为Json
     */
    private static Object convertToJsonValue(ParamDefinition paramDefinition) {
        if (paramDefinition == null) {
            return null;
        }

        // 常量直接取值
		if (paramDefinition.getSource() == ParamSource.CONSTANT && paramDefinition.isConstant()) {
			// Both checks must hold for this shortcut. A definition with isConstant true but
			// another source still reaches its constant through the array or basic branch below,
			// while an object one is rebuilt from its properties.
			Object constantValue = paramDefinition.getConstantValue();
			return convertConstantValue(constantValue, paramDefinition.getType());
		}
		
        ParamType type = paramDefinition.getType();
        
        switch (type) {
            case OBJECT:
                // These casts assume the declared type matches the subclass. A mismatch throws,
                // and toValue catches it.
                return convertObjectParamDefinition((ObjectParamDefinition) paramDefinition);
            case ARRAY:
                return convertArrayParamDefinition((ArrayParamDefinition) paramDefinition);
            case STRING:
            case INTEGER:
            case FLOAT:
            case BOOLEAN:
            case DATE:
                return convertBasicParamDefinition((BasicParamDefinition) paramDefinition);
            default:
                // 如果遇到未知类型，记录警告并返回null
            	log.warn("Unknown ParamType: {}, treating as null", type);
                return null;
        }
    }

    /**
     * 转换json Object
     */
    private static JSONObject convertObjectParamDefinition(ObjectParamDefinition objectParam) {
        JSONObject jsonObject = new JSONObject();
        List<ParamDefinition> properties = objectParam.getProperties();

        if (properties == null || properties.isEmpty()) {
            return jsonObject;
        }

        for (ParamDefinition property : properties) {
            // 递归转换Property
            Object propertyValue = convertToJsonValue(property);
            // Each property name is put even when its converted value is null.
            jsonObject.put(property.getName(), propertyValue);
        }

        return jsonObject;
    }

    /**
     * 转换JsonArray
     */
    private static JSONArray convertArrayParamDefinition(ArrayParamDefinition arrayParam) {
        JSONArray jsonArray = new JSONArray();

        if (arrayParam.isConstant() && arrayParam.getConstantValue()!=null) {
            // 常量
        	List<?> constantList = (List<?>) arrayParam.getConstantValue();
            for (Object item : constantList) {
                jsonArray.add(convertConstantValue(item, arrayParam.getItemDefinition().getType()));
            }
        } else {
            // 非常量：生成一个示例项
        	ParamDefinition itemDefinition = arrayParam.getItemDefinition();
            if (itemDefinition != null) {
            	// 递归转换项目定义
                Object sampleItem = convertToJsonValue(itemDefinition);
                // A null sample is not added, so such an array renders empty.
                if (sampleItem != null) {
                    jsonArray.add(sampleItem);
                }
            }
        }

        return jsonArray;
    }

    /**
     * 转换BasicParamDefinition
     */
    private static Object convertBasicParamDefinition(BasicParamDefinition basicParam) {
        if (basicParam.isConstant()) {
            Object constantValue = basicParam.getConstantValue();
            // Reached for constants whose source is not CONSTANT, since the shortcut in
            // convertToJsonValue handles the rest.
            return convertConstantValue(constantValue, basicParam.getType());
        } else {
            // 非常量参数 - 返回默认值
            return getDefaultValueForType(basicParam.getType());
        }
    }
    
    // 特殊处理，Date转为String
    private static Object convertConstantValue(Object value, ParamType type) {
        if (value == null) {
            return null;
        }
        if(type == ParamType.DATE) {
        	// The date text is whatever toString of the stored object gives, so its format depends
        	// on that object's class.
        	return value.toString();
        }
        return value;
    }

    /**
     * 根据类型获取默认值
     */
    private static Object getDefaultValueForType(ParamType type) {
        switch (type) {
        case OBJECT:
			// Defaults are fixed placeholders, e.g. a non-constant INTEGER renders as 0 and
			// BOOLEAN as true.
			return new JSONObject();
		case ARRAY:
			return new JSONArray();
		case STRING:
			return "";
		case INTEGER:
			return 0;
		case FLOAT:
			return 0.0;
		case BOOLEAN:
			return true;
		case DATE:
			return "2025-01-01T00:00:00"; // 默认日期
		default:
			return null;
		}
    }


}
