/*
 * Checks whether a default value, given as a string, fits the type that a schema node declares.
 * validate takes the type from "type", or from "paramType" when "type" is absent, and handles
 * scalar types by parsing the string. Object and array defaults must first pass isValidStrictJson;
 * they are then parsed and walked. validateObject, validateArray and checkValueType call one
 * another over already-parsed values, so nested properties and items schemas are checked at every
 * depth. Any exception inside validate, including one thrown during that recursion, makes the
 * result false.
 */
package kd.ai.gai.core.service.tool;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.math.BigDecimal;
import java.util.Set;

public class SchemaValidator {

    /**
     * 核心校验方法
     * @param schemaNode schema节点，包含 type、properties、items 等定义
     * @param defaultStr  默认值字符串，例如 "123"、"{"a": 1}"、"[1,2]" 等
     * @return true 表示校验通过，false 表示校验失败
     */
    public static boolean validate(JSONObject schemaNode, String defaultStr) {
        // 如果 default 为空（null 或 空串），认为校验通过
        if (defaultStr == null || defaultStr.isEmpty()) {
            return true;
        }

        // A node with neither field leaves type null. Switching on a null String throws
        // NullPointerException, and the catch below turns that into false.
        String type = schemaNode.getString("type") != null ? schemaNode.getString("type") : schemaNode.getString("paramType");

        try {
            switch (type) {
                case "string":
                    return true;

                case "integer":
                    // Parsing is the check: "123" passes, while "1.5" or a value outside the int
                    // range throws and fails.
                    Integer.parseInt(defaultStr);
                    return true;

                case "float":
                case "number":
                    // Any string that Double.parseDouble accepts passes, such as "1e3".
                    Double.parseDouble(defaultStr);
                    return true;

                case "boolean":
                    // The comparison ignores case, so "TRUE" passes while "1" or "yes" fail.
                    return "true".equalsIgnoreCase(defaultStr) || "false".equalsIgnoreCase(defaultStr);

                case "object":
                    // 先检测defaultStr是否是严格格式的JSONObject
                    if(!isValidStrictJson(defaultStr, "object")) {
                        return false;
                    }
                    JSONObject objInstance = JSON.parseObject(defaultStr); // 已是校验过不会报错
                    return validateObject(schemaNode, objInstance);

                case "array":
                    // 先检测defaultStr是否是严格格式的JSONArray
                    if(!isValidStrictJson(defaultStr, "array")) {
                        return false;
                    }
                    JSONArray arrInstance = JSON.parseArray(defaultStr); // 已是校验过不会报错
                    return validateArray(schemaNode, arrInstance);

                default:
                    // 未知类型，校验失败
                    return false;
            }
        } catch (Exception e) {
            // 捕获解析异常，返回校验失败
            return false;
        }
    }

    /**
     * 是否严格按照json字符串的格式书写
     * @param defaultStr
     * @param type
     * @return
     */
     private static boolean isValidStrictJson(String defaultStr, String type) {
         // Strict means that the text with whitespace removed equals fastjson's own serialization
         // of the parsed value, ignoring case. Forms that parse but serialize differently are
         // rejected.
         try {
             // 去掉所有空白字符后再比较
             String noSpaceStr = defaultStr.replaceAll("\\s+","");
             String serializer;

             if ("array".equals(type)){
                 // OrderedField keeps keys in written order so the serialized form can be compared
                 // with the text. If the top level is not an array, this cast throws and the catch
                 // returns false.
                 JSONArray arrInstance = (JSONArray) JSON.parse(defaultStr, Feature.OrderedField);
                 JSONArray arrInstanceNoSpace = (JSONArray) JSON.parse(noSpaceStr, Feature.OrderedField);

                 if (arrInstance == null || arrInstanceNoSpace == null || arrInstanceNoSpace.size() != arrInstance.size()){
                     return false;
                 }

                 serializer = JSON.toJSONString(arrInstanceNoSpace);
             }  else if ("object".equals(type)) {
                 JSONObject objInstance = (JSONObject) JSON.parse(defaultStr, Feature.OrderedField);
                 JSONObject objInstanceNoSpace = (JSONObject) JSON.parse(noSpaceStr, Feature.OrderedField);

                 // Stripping whitespace inside keys can merge them. {"a b":1,"ab":2} parses to two
                 // keys, but its stripped form parses to one, so the sizes differ and the check
                 // fails.
                 if (objInstance == null || objInstanceNoSpace == null || objInstanceNoSpace.size() != objInstance.size()) {
                     return false;
                 }

                 serializer = JSON.toJSONString(objInstanceNoSpace);
             } else {
                 return false;
             }
             // 在保持key顺序的前提下,比较序列化后的json与去空白后的原串是否相同
             return serializer.equalsIgnoreCase(noSpaceStr);
         } catch (Exception e) {
             return false;
         }
    }

    /**
     * 校验对象类型（可递归处理对象属性）
     */
    private static boolean validateObject(JSONObject schemaNode, JSONObject valueInstance) {
        // Only keys present in the instance are checked; schema properties missing from the
        // instance are not required.
        JSONObject properties = schemaNode.getJSONObject("properties");
        if (properties == null) {
            // 没有 properties 定义，任何对象都满足
            return true;
        }

        // 遍历实例中的字段，做类型校验
        Set<String> instanceKeys = valueInstance.keySet();
        // 校验输入 json(valueInstance) 中的 key 是否都在 schema 的 properties 里出现
        Set<String> schemaKeys = properties.keySet();

        // An unknown key fails the whole object before any value is type-checked.
        for (String key : instanceKeys) {
            if(!schemaKeys.contains(key)) {
                return false;
            }
        }
        for (String key : instanceKeys) {
            JSONObject subSchema = properties.getJSONObject(key);
            Object val = valueInstance.get(key);

            // Nested objects and arrays recurse back through validateObject or validateArray from
            // checkValueType.
            boolean typeOk = checkValueType(subSchema, val);
            if (!typeOk) {
                return false;
            }
        }

        return true;
    }

    /**
     * 校验数组类型（可递归处理数组元素）
     */
    private static boolean validateArray(JSONObject schemaNode, JSONArray valueInstance) {
        // 如果有 items 定义，就用它对数组中每个元素进行类型校验
        JSONObject itemsSchema = schemaNode.getJSONObject("items");
        if (itemsSchema == null) {
            // schema中没有定义items, 不操作
            return true;
        }

        // Every element is checked against the same items schema, so an empty array passes.
        for (Object item : valueInstance) {
            if (!checkValueType(itemsSchema, item)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 通用方法：检测一个实际值（val）是否满足子 schema（subSchema）的类型要求
     */
    private static boolean checkValueType(JSONObject subSchema, Object val) {
        // This uses the same type lookup as validate. When the value is non-null and no type is
        // found, the switch throws, and validate catches it.
        String subType = subSchema.getString("type") != null ? subSchema.getString("type") : subSchema.getString("paramType");

        // 值为 null 时不做校验，直接通过
        if (val == null) {
            return true;
        }

        switch (subType) {
            case "string":
                return val instanceof String;

            case "integer":
                // Only integral boxed types are accepted, so a value parsed from JSON as 2.0
                // fails.
                return (val instanceof Integer || val instanceof Long || val instanceof Short || val instanceof Byte);

            case "float":
                // Decimal values, including BigDecimal ones, are accepted. An integral value such
                // as 2 fails here but passes number.
                return (val instanceof Float || val instanceof Double || val instanceof BigDecimal);

            case "number":
                return val instanceof Number;

            case "boolean":
                return val instanceof Boolean;

            case "object":
                if (!(val instanceof JSONObject)) {
                    return false;
                }
                return validateObject(subSchema, (JSONObject) val);

            case "array":
                if (!(val instanceof JSONArray)) {
                    return false;
                }
                return validateArray(subSchema, (JSONArray) val);

            default:
                // 不是上面7种类型时无法校验，认为校验失败
                return false;
        }
    }
}
