/*
 * Builds ParamDefinition trees from several input shapes behind one static facade. smartConvert
 * dispatches on the input's runtime type. Strings are classified by detectFormat, Class objects go
 * to annotated bean conversion, and a JSONObject is taken as a JSON Schema. Most other public
 * methods delegate directly to the dedicated converter classes. fromJsonObject and fromJsonArray
 * instead infer a definition from a sample JSON value: every object or array node is marked with
 * source CONSTANT, and scalars map to integer, boolean, float or string definitions.
 */
package kd.ai.gai.core.flow.param.converter;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.flow.param.builder.ParamDefinitionBuilder;
import kd.ai.gai.core.flow.param.define.ArrayParamDefinition;
import kd.ai.gai.core.flow.param.define.BasicParamDefinition;
import kd.ai.gai.core.flow.param.define.ObjectParamDefinition;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamSource;
import kd.bos.dataentity.resource.ResManager;

/**
 * Java对象与ParamDefinition的相互转换工具类
 * 提供统一的接口进行各种转换操作
 */
public class ParamDefinitionConverterUtil {
    
    /**
     * 智能转换 - 自动识别输入格式并进行转换
     * 支持：JsonSchema字符串、JSON字符串、Java类、JSONObject
     * 
     * @param input 输入数据（JsonSchema字符串、JSON字符串、Java类或JSONObject）
     * @param paramName 参数名称
     * @return ParamDefinition 参数定义
     * @throws IllegalArgumentException 如果输入格式不支持或转换失败
     */
    public static ParamDefinition smartConvert(Object input, String paramName) {
    	// Null is rejected before any type check, with an IllegalArgumentException.
    	if (input == null) {
            throw new IllegalArgumentException(ResManager.loadKDString("输入不能为空", "ParamDefinitionConverterUtil_0", "ai-gai-core"));
        }
    	
        if (input instanceof String) {
            String inputStr = (String) input;
            // detectFormat parses the string and may parse it a second time during schema
            // validation, so a string input can be parsed up to three times before conversion.
            String format = detectFormat(inputStr);
            
            switch (format) {
                case "JsonSchema":
                    return fromJsonSchema(inputStr, paramName);
                case "OpenAPI":
                    // An OpenAPI document holds many components, so without a component name there
                    // is no single root to convert.
                    throw new IllegalArgumentException(ResManager.loadKDString("OpenAPI规范需要指定组件名称，请使用 fromOpenApiComponent 方法", "ParamDefinitionConverterUtil_1", "ai-gai-core"));
                case "JSON":
                case "PlainString":
                	// Strings that parse as a JSON object but fail schema validation are turned
                	// into a definition from their sample values.
                	return fromJsonString(inputStr, paramName);
                default:
                    // Reached for the "Unknown" result, e.g. a blank string or text that fails to
                    // parse as a JSON object.
                    throw new IllegalArgumentException(ResManager.loadKDString("输入的字符串不是有效的JsonSchema或OpenAPI格式", "ParamDefinitionConverterUtil_8", "ai-gai-core"));
            }
        } else if (input instanceof Class) {
            // Java类
            return fromAnnotatedJavaBean((Class<?>) input, paramName);
        } else if (input instanceof JSONObject) {
            // JSONObject
            return fromJsonSchema((JSONObject) input, paramName);
        } else {
            // Any other type, such as a Map or a JSONArray, is rejected, and the message names its
            // class.
            throw new IllegalArgumentException(ResManager.loadKDString("不支持的输入类型: %s，支持的类型：JsonSchema字符串、Java类、JSONObject", "ParamDefinitionConverterUtil_4", "ai-gai-core",input.getClass().getName()));
        }
    }
    
    /**
     * 批量智能转换
     * 
     * @param inputs 输入数据Map（key为参数名，value为输入数据）
     * @return Map<String, ParamDefinition> 转换结果
     */
    public static Map<String, ParamDefinition> smartConvertBatch(Map<String, Object> inputs) {
        // Each map key becomes the paramName of its definition and the key of the result.
        Map<String, ParamDefinition> results = new HashMap<>();
        
        for (Map.Entry<String, Object> entry : inputs.entrySet()) {
            try {
                // The first failing entry aborts the whole batch. Earlier results are discarded,
                // and the message names the failing key.
                ParamDefinition def = smartConvert(entry.getValue(), entry.getKey());
                results.put(entry.getKey(), def);
            } catch (Exception e) {
                // 任一参数转换失败即抛出异常
            	throw new RuntimeException(ResManager.loadKDString("转换参数 [%1$s] 失败:%2$s", "ParamDefinitionConverterUtil_6", "ai-gai-core", entry.getKey(),e.getMessage()),e);
            }
        }
        
        return results;
    }
    
    // ========== Java JavaBean转换 ==========
    
    /**
     * 从Java JavaBean创建ParamDefinition（普通JavaBean）
     * 
     * @param beanClass Java类
     * @param paramName 参数名称
     * @return ParamDefinition
     */
    public static ParamDefinition fromJavaBean(Class<?> beanClass, String paramName) {
        // Uses the plain bean converter. smartConvert and fromClass both use the annotated
        // converter instead.
        return JavaBeanToParamDefinitionConverter.fromClass(beanClass, paramName);
    }
    
    /**
     * 从带注解的Java JavaBean创建ParamDefinition
     * 
     * @param beanClass 带注解的Java类
     * @param paramName 参数名称
     * @return ParamDefinition
     */
    public static ParamDefinition fromAnnotatedJavaBean(Class<?> beanClass, String paramName) {
        return AnnotatedJavaBeanToParamDefinitionConverter.fromClass(beanClass, paramName);
    }
    
    /**
     * 从Java类创建ParamDefinition，使用带注解的转换方式
     * 
     * @param beanClass Java类
     * @param paramName 参数名称
     * @return ParamDefinition
     */
    public static ParamDefinition fromClass(Class<?> beanClass, String paramName) {
        // Same path as smartConvert when it receives a Class.
        return fromAnnotatedJavaBean(beanClass, paramName);
    }
    
    // ========== JsonSchema转换 ==========
    
    /**
     * 从JsonSchema字符串创建ParamDefinition
     * 
     * @param jsonSchemaStr JsonSchema字符串
     * @param paramName 参数名称
     * @return ParamDefinition
     */
    public static ParamDefinition fromJsonSchema(String jsonSchemaStr, String paramName) {
        return JsonSchemaToParamDefinitionConverter.fromJsonSchema(jsonSchemaStr, paramName);
    }
    
    /**
     * 从JsonSchema JSONObject创建ParamDefinition
     * 
     * @param jsonSchema JsonSchema的JSONObject
     * @param paramName 参数名称
     * @return ParamDefinition
     */
    public static ParamDefinition fromJsonSchema(JSONObject jsonSchema, String paramName) {
        return JsonSchemaToParamDefinitionConverter.fromJsonSchema(jsonSchema, paramName);
    }
    
    /**
     * 从完整JsonSchema字符串解析所有definitions，生成多个ParamDefinition（字符串版本）
     * 
     * @param jsonSchemaStr 完整的JsonSchema字符串
     * @return Map<String, ParamDefinition> definition名称到ParamDefinition的映射
     */
    public static Map<String, ParamDefinition> fromJsonSchemaDefinitions(String jsonSchemaStr) {
        return JsonSchemaToParamDefinitionConverter.fromJsonSchemaDefinitions(jsonSchemaStr);
    }
    
    /**
     * 从完整JsonSchema JSONObject解析所有definitions，生成多个ParamDefinition
     * 
     * @param jsonSchema 完整的JsonSchema JSONObject
     * @return Map<String, ParamDefinition> definition名称到ParamDefinition的映射
     */
    public static Map<String, ParamDefinition> fromJsonSchemaDefinitions(JSONObject jsonSchema) {
        return JsonSchemaToParamDefinitionConverter.fromJsonSchemaDefinitions(jsonSchema);
    }
    
    /**
    * 从 JsonSting 创建ParamDefinition
    * 
    * @param input JsonSting
    * @param paramName 参数名称
    * @return ParamDefinition
    */
   public static ParamDefinition fromJsonString(Object input, String paramName) {
       return JsonStringToParamDefinitionConverter.fromJsonString(input, paramName);
   }
   
   /**
    * 检查对象是否为可解析的JSON格式
    */
   public static boolean isValidJson(Object input) {
       return JsonStringToParamDefinitionConverter.isValidJson(input);
   }
    
    // ========== OpenAPI转换 ==========
    
    /**
     * 从OpenAPI规范某个组件创建ParamDefinition
     * 调用 JsonSchemaToParamDefinitionConverter.fromOpenApiComponent
     * 
     * @param openApiSpec OpenAPI规范JSON
     * @param componentName 组件名称
     * @return ParamDefinition
     */
    public static ParamDefinition fromOpenApiComponent(String openApiSpec, String componentName) {
        return JsonSchemaToParamDefinitionConverter.fromOpenApiComponent(openApiSpec, componentName);
    }
    
    /**
     * 从OpenAPI规范的路径参数创建ParamDefinition
     * 
     * @param openApiSpec OpenAPI规范JSON
     * @param path 路径
     * @param method HTTP方法
     * @return Map<String, ParamDefinition> 路径参数定义
     */
    public static Map<String, ParamDefinition> fromOpenApiPathParameters(String openApiSpec, String path, String method) {
        // Every call throws; no path parameters are parsed.
        throw new UnsupportedOperationException(ResManager.loadKDString("OpenAPI路径参数解析功能待实现", "ParamDefinitionConverterUtil_7", "ai-gai-core"));
    }
    
    // ========== 工具方法 ==========
    
    /**
     * 验证JsonSchema格式是否有效
     * 
     * @param jsonSchemaStr JsonSchema字符串
     * @return 是否有效
     */
    public static boolean isValidJsonSchema(String jsonSchemaStr) {
        return JsonSchemaToParamDefinitionConverter.isValidJsonSchema(jsonSchemaStr);
    }
    
    /**
     * 获取输入数据的格式类型
     * 
     * @param input 输入数据
     * @return 格式类型
     */
    public static String detectFormat(String input) {
        // Null or whitespace-only input is classified without attempting a parse.
        if (input == null || input.trim().isEmpty()) {
            return "Unknown";
        }
        
        // Any parse or validation exception falls through to "Unknown" rather than propagating.
        try {
            // 尝试解析为JSON
        	JSONObject json = JSONObject.parseObject(input);
            
            // 检查是否是OpenAPI格式
            if (json.containsKey("openapi") || json.containsKey("swagger")) {
                // A top-level "openapi" or "swagger" key takes precedence over schema validation.
                return "OpenAPI";
            }
            
            // 检查是否可以作为JsonSchema解析
            if (!isValidJsonSchema(input)) {
            	// A parsable object that the schema converter rejects counts as plain JSON.
            	// Otherwise it is classified as a JsonSchema.
            	return "JSON";
            }
            
            // 默认为JsonSchema
            return "JsonSchema";
        } catch (Exception e) {
            // 解析JSON失败，格式未知
        	return "Unknown";
        }
    }

    /**
    * 从JSON对象创建ParamDefinition
    */
   public static ObjectParamDefinition fromJsonObject(JSONObject obj, String paramName) {
       // Each JSON object becomes an object definition, with one property per key, named by that
       // key.
       ObjectParamDefinition param = ParamDefinitionBuilder.object(paramName).build();
       param.setSource(ParamSource.CONSTANT);
       
       for (String key : obj.keySet()) {
           Object value = obj.get(key);
           
           if (value instanceof JSONObject) {
        	   // Nested objects and arrays recurse, using the key as the child's name.
        	   param.addProperty(fromJsonObject((JSONObject) value, key));
           } else if (value instanceof JSONArray) {
        	   param.addProperty(fromJsonArray((JSONArray) value, key));
           } else {
        	   // Scalars, including null values, are typed by getBasicParamDefinition. A null
        	   // value becomes a string definition.
        	   param.addProperty(getBasicParamDefinition(value, key));
           }
       }
       
       return param;
   }
   
   /**
    * 从JSON数组创建ParamDefinition，以第一个元素推断项定义
    */
   public static ArrayParamDefinition fromJsonArray(JSONArray array, String paramName) {
       // 添加空数组判断
       Object obj = (array != null && !array.isEmpty()) ? array.get(0) : null;
       
       // The item type comes from the first element only, e.g. [1, "a"] yields an integer item. An
       // empty or null array yields a string item.
       ParamDefinition item;
       if (obj instanceof JSONObject) {
    	   item = fromJsonObject((JSONObject) obj, "item");
       } else if (obj instanceof JSONArray) {
    	   // For nested arrays, every level's item is named "item".
    	   item = fromJsonArray((JSONArray) obj, "item");
       } else {
    	   item = getBasicParamDefinition(obj, "item");
       }
       
       ArrayParamDefinition param = ParamDefinitionBuilder.array(paramName,item).build();
       param.setSource(ParamSource.CONSTANT);
       return param;
   }
   
   // 获取基本类型ParamDefinition  
   private static BasicParamDefinition getBasicParamDefinition(Object obj,String paramName) {
       // Integer and Long map to integer, and Boolean to bool. Float, Double and BigDecimal map to
       // float. Everything else, including null, String and other Number types, maps to string.
       if (obj instanceof Integer || obj instanceof Long) {
           return ParamDefinitionBuilder.integer(paramName).build();
       } else if (obj instanceof Boolean) {
           return ParamDefinitionBuilder.bool(paramName).build();
       } else if (obj instanceof Float || obj instanceof Double || obj instanceof BigDecimal) {
           return ParamDefinitionBuilder.ffloat(paramName).build();
       } else {
           return ParamDefinitionBuilder.string(paramName).build();
       }
   }
   
}
