/*
 * Builds JSON from a schema-like JSONObject whose nodes carry "type", "properties", "items" and
 * "desc". getSchemaJSON produces a sample value with placeholder defaults, getSchemaJSONAndType
 * produces a parallel tree of type descriptors marked "paramWay" "body", and handlerParameters
 * flattens one JSON object into name/type entries. Object and array nodes recurse through the
 * paired property and item helpers, and types are compared case-insensitively.
 */
package kd.ai.gai.core.agent.tool.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.apache.commons.lang3.StringUtils;

public class OpenAPIProtocolUtils {

    /**
     * 根据JSON schema生成JSON数据
     * @param schema JSON schema对象
     * @return JSON数据
     */
    public static JSON getSchemaJSON(JSONObject schema){
        // A null property name starts the walk, so a top-level array reaches handlerItems with no
        // name.
        return getSchemaJSON(null,schema);
    }


    /**
     * 根据JSON schema生成JSON数据
     * @param propName 属性名称
     * @param schema JSON schema对象
     * @return JSON数据
     */
    private static JSON getSchemaJSON(String propName,JSONObject schema){
        // Stays null, and is returned as null, when the root type is neither "object" nor "array".
        JSON data = null;
        String schemaType = schema.getString("type");
        if(StringUtils.equalsIgnoreCase(schemaType,"object")){//对象类型
            JSONObject props = schema.getJSONObject("properties");
            data = handlerProperties(props);
        }else if(StringUtils.equalsIgnoreCase(schemaType,"array")){//数组类型
            data = handlerItems(propName,schema);
        }
        return data;
    }

    /**
     * 处理对象数据
     * @param props 属性列表
     * @return JSON数据
     */
    private static JSONObject handlerProperties(JSONObject props){
        // A fresh object is returned even for missing or empty properties, so callers always get a
        // non-null JSONObject.
        JSONObject data = new JSONObject();
        if(null == props || props.isEmpty())
            return data;
        // Example: {name:{type:string}, tags:{type:array, items:{type:integer}}} yields
        // {"name":"", "tags":[0]}; a property whose type matches no branch gets no key at all.
        for(String propName : props.keySet()){
            JSONObject prop = props.getJSONObject(propName);
            String desc = prop.getString("desc");
            String type = prop.getString("type");
            if("string".equalsIgnoreCase(type)){
                data.put(propName,"");
            }else if("integer".equalsIgnoreCase(type)){
                data.put(propName,0);
            }else if("float".equalsIgnoreCase(type)){
                data.put(propName,0d);
            }else if("number".equalsIgnoreCase(type)){
                // "number" gets an integer 0 while "float" gets a double 0.0, so the two differ in
                // the generated sample.
                data.put(propName,0);
            }else if("boolean".equalsIgnoreCase(type)){
                data.put(propName,false);
            }else if("object".equalsIgnoreCase(type)){
                JSONObject subProps = prop.getJSONObject("properties");
                JSONObject subPropsData = handlerProperties(subProps);
                data.put(propName,subPropsData);
            }else if("array".equalsIgnoreCase(type)){
                JSONArray array = handlerItems(propName,prop);
                data.put(propName,array);
            }
        }
        return data;
    }

    private static JSONArray handlerItems(String propName,JSONObject schema){
        return parseItems(propName,schema);
    }

    private static JSONArray parseItems(String propName,JSONObject schema){
        // Without "items" the result is an empty array, carrying no sample element.
        JSONObject items = schema.getJSONObject("items");
        JSONArray data = new JSONArray();
        if(items == null){
            return data;
        }
        String itemType = items.getString("type");
        // Each recognized item type adds exactly one sample element, so a nested array schema
        // yields a nested one-element array such as [[0]].
        if(StringUtils.equalsIgnoreCase(itemType,"object")){
            JSONObject itemProps = items.getJSONObject("properties");
            JSONObject item = handlerProperties(itemProps);
            data.add(item);
        }else if("array".equalsIgnoreCase(itemType)){
            JSONArray array = handlerItems(propName, items);
            data.add(array);
        } else if("integer".equalsIgnoreCase(itemType)){
            data.add(0);
        } else if("float".equalsIgnoreCase(itemType)){
            data.add(0d);
        } else if("number".equalsIgnoreCase(itemType)){
            data.add(0);
        }else if("boolean".equalsIgnoreCase(itemType)){
            data.add(false);
        }else if("string".equalsIgnoreCase(itemType)){
            data.add("");
        }
        return data;
    }


    /**
     * 根据JSON解析参数列表
     * @param params 参数列表JSON数组对象
     * @param item JSON对象
     */
    public static void handlerParameters(JSONArray params,JSONObject item){
        // Appends one entry per key to the caller's params array, which is mutated rather than
        // replaced.
        for(String propName : item.keySet()){
            JSONObject data = new JSONObject();
            Object value = item.get(propName);
            data.put("name",propName);
            if(value != null){
                // The simple class name is kept, so a string value gives "String" and a nested
                // object gives "JSONObject"; a null value leaves "dataType" unset.
                String typeName = value.getClass().getName();
                int length = typeName.lastIndexOf(".");
                String type = typeName.substring(length+1);
                data.put("dataType",type);
            }
            params.add(data);
        }
    }

    /**
     * 根据JSON schema生成带类型描述的JSON数据
     * @param schema JSON schema对象
     * @return JSON数据
     */
    public static JSON getSchemaJSONAndType(JSONObject schema){
        // Null is returned for root types other than "object" and "array", matching getSchemaJSON.
        JSON data = null;
        String schemaType = schema.getString("type");
        if(StringUtils.equalsIgnoreCase(schemaType,"object")){//对象类型
            JSONObject props = schema.getJSONObject("properties");
            data = handlerPropertiesAndType(props);
        }else if(StringUtils.equalsIgnoreCase(schemaType,"array")){//数组类型
            data = parseItemsAndType(schema);
        }
        return data;
    }

    /**
     * 处理对象数据
     * @param props 属性列表
     * @return JSON数据
     */
    private static JSONObject handlerPropertiesAndType(JSONObject props){
        JSONObject result = new JSONObject();
        if(null != props && !props.isEmpty()){
            for(String propName : props.keySet()){
                JSONObject prop = props.getJSONObject(propName);
                String type = prop.getString("type");
                // Scalar leaves become {type, desc, paramWay:"body"}, copying the original type
                // string and desc, which may be null.
                if("string".equalsIgnoreCase(type)||"integer".equalsIgnoreCase(type)||
                        "float".equalsIgnoreCase(type)||"number".equalsIgnoreCase(type)||
                        "boolean".equalsIgnoreCase(type)){
                    JSONObject data = new JSONObject();
                    String desc = prop.getString("desc");
                    data.put("type",type);
                    data.put("desc",desc);
                    data.put("paramWay","body");
                    result.put(propName,data);
                }else if("object".equalsIgnoreCase(type)){
                    // Nested objects recurse and so come back wrapped as {type:"object",
                    // paramWay:"body", properties:{...}}.
                    JSONObject subProps = prop.getJSONObject("properties");
                    JSONObject subPropsData = handlerPropertiesAndType(subProps);
                    result.put(propName,subPropsData);
                }else if("array".equalsIgnoreCase(type)){
                    JSONObject array = parseItemsAndType(prop);
                    result.put(propName,array);
                }
            }
        }

        // The wrapper is built even when props is null or empty, giving {type:"object",
        // paramWay:"body", properties:{}}.
        JSONObject data = new JSONObject();
        data.put("type","object");
        data.put("paramWay","body");
        data.put("properties",result);

        return data;
    }

    private static JSONObject parseItemsAndType(JSONObject schema){
        JSONObject items = schema.getJSONObject("items");
        // A missing "items" returns an empty object, not an array wrapper, unlike the normal path
        // below.
        if(items == null){
            return new JSONObject();
        }
        // Stays null for an item type no branch recognizes, so "items" in the wrapper is then
        // null.
        JSONObject data = null;
        String itemType = items.getString("type");
        if(StringUtils.equalsIgnoreCase(itemType,"object")){
            JSONObject itemProps = items.getJSONObject("properties");
            data = handlerPropertiesAndType(itemProps);
        }else if("array".equalsIgnoreCase(itemType)){
            data = parseItemsAndType(items);
        } else if("integer".equalsIgnoreCase(itemType)||
                "float".equalsIgnoreCase(itemType)||
                "number".equalsIgnoreCase(itemType)||
                "boolean".equalsIgnoreCase(itemType)||
                "string".equalsIgnoreCase(itemType)){
            String itemDesc = items.getString("desc");
            data = new JSONObject();
            data.put("type",itemType);
            data.put("desc",itemDesc);
            data.put("paramWay","body");
        }

        // Every recognized path ends in {type:"array", paramWay:"body", items:...}; for example
        // items {type:string, desc:"id"} gives items {type:"string", desc:"id", paramWay:"body"}.
        JSONObject result = new JSONObject();
        result.put("type","array");
        result.put("paramWay","body");
        result.put("items",data);
        return result;
    }
}
