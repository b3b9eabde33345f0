/*
 * Prepares Java input values for a JavaScript script so that integers a double cannot hold exactly
 * keep their value. A Map or List is rebuilt recursively into new fastjson containers, and each
 * Long whose magnitude exceeds 2^53-1 is replaced by its decimal string. The rebuilt structure is
 * then returned as one JSON text. A single value passes through with only the same Long rule
 * applied.
 */
package kd.ai.gai.core.flow.script;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

/**
 * JavaScript安全的JSON处理工具
 * 在JavaScript中，Number类型表示IEEE754双精度浮点数，
 * 能精确表示的整数范围是-(2^53-1)到2^53-1
 *
 **/
public class SafeJavaScriptJSONHandler {

    private static final long JS_MAX_SAFE_INTEGER = 9007199254740991L; //2^53-1

    /**
     * 简化处理输入参数JSON对象传递给外部JavaScript脚本中的解析
     * 针对超过精度的Long整数，输出为String；其他都按默认处理
     *
     * @param inputValueObj 输入参数
     * @return 处理后可直接用于Rhino的对象
     */
    public static Object processInputParameter(Object inputValueObj) {
        if (inputValueObj instanceof Map) {
            // Maps and lists are returned as JSON strings rather than as structures.
            return JSON.toJSONString(processJSONObject((Map<String, Object>) inputValueObj));
        } else if (inputValueObj instanceof List) {
            return JSON.toJSONString(processJSONArray((List<Object>) inputValueObj));
        } else if (inputValueObj instanceof Long) {
            Long longValue = (Long) inputValueObj;
            // Example: 9007199254740993L is returned as the string "9007199254740993", while 42L
            // stays a Long. Only Long is checked; other numeric types pass unchanged.
            return Math.abs(longValue) > JS_MAX_SAFE_INTEGER ? longValue.toString() : longValue;
        } else {
            return inputValueObj;
        }
    }

    /**
     * 递归处理JSONObject
     */
    private static JSONObject processJSONObject(Map<String, Object> jsonObj) {

        JSONObject result = new JSONObject();

        // Entries are copied into a new JSONObject, so the caller's map is not modified.
        for (Map.Entry<String, Object> entry : jsonObj.entrySet()) {
            result.put(entry.getKey(), processValue(entry.getValue()));
        }

        return result;
    }

    /**
     * 递归处理JSONArray
     */
    private static JSONArray processJSONArray(List<Object> jsonArray) {
        JSONArray result = new JSONArray();

        for (int i = 0; i < jsonArray.size(); i++) {
            result.add(processValue(jsonArray.get(i)));
        }

        return result;
    }

    /**
     * 处理单个值
     */
    private static Object processValue(Object value) {

        if (value instanceof Long) {
            Long longValue = (Long) value;
            return Math.abs(longValue) > JS_MAX_SAFE_INTEGER
                    ? longValue.toString() : longValue;
        } else if (value instanceof Map) {
            return processJSONObject((Map<String, Object>) value);
        } else if (value instanceof List) {
            return processJSONArray((List<Object>) value);
        }

        // 其他基本类型直接返回
        return value;
    }
}
