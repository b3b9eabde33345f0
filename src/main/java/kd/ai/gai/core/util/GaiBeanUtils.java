/*
 * Turns any bean into a map of its top-level non-null properties by letting fastjson convert it to
 * a JSONObject and copying the entries. Values that are not objects, such as strings, numbers or
 * lists, give an empty map, as null does.
 */
package kd.ai.gai.core.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 对象与键值表之间的转换。
 */
public final class GaiBeanUtils {

    private GaiBeanUtils() {
    }

    /**
     * The readable properties of a bean as a map, in declaration order, without null values.
     * Nested beans become maps, collections lists and dates epoch milliseconds; a map is copied.
     */
    public static Map<String, Object> processElement(Object element) {
        Map<String, Object> result = new LinkedHashMap<>();
        if (element == null) {
            return result;
        }
        // fastjson's toJSON turns nested beans, collections and dates as well, so only the top
        // level is filtered for nulls below; nulls inside nested maps stay.
        Object json = JSON.toJSON(element);
        // Anything that does not become a JSON object has no properties to return, so the caller
        // gets an empty map rather than an exception.
        if (!(json instanceof JSONObject)) {
            return result;
        }
        for (Map.Entry<String, Object> entry : ((JSONObject) json).entrySet()) {
            if (entry.getValue() != null) {
                result.put(entry.getKey(), entry.getValue());
            }
        }
        return result;
    }
}
