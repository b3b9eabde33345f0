/*
 * Reads typed values from maps parsed out of JSON, where a number may arrive as any Number type or
 * as text. Each getter looks the key up in the same way, treats a null map like a missing key and
 * turns conversion failures into null or a default.
 */
package kd.ai.gai.core.util;

import java.math.BigDecimal;
import java.util.Map;

/**
 * 从 JSON 解析出的 Map 中按类型安全地取值：值可能是字符串、任意数字类型或缺失，转换失败返回默认值而不抛异常。
 */
public final class JsonSafeAccessor {

    private JsonSafeAccessor() {
    }

    /**
     * The value as text; null when absent.
     */
    public static String getString(Map<String, Object> map, String key) {
        Object value = map == null ? null : map.get(key);
        // A nested map or list comes back as its toString text.
        return value == null ? null : String.valueOf(value);
    }

    /**
     * The value as a Long; null when absent or not a whole number.
     */
    public static Long getLong(Map<String, Object> map, String key) {
        Object value = map == null ? null : map.get(key);
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            // A Number is truncated, so a Double 12.9 gives 12, while the text "12.9" gives null
            // below.
            return ((Number) value).longValue();
        }
        String text = String.valueOf(value).trim();
        if (text.isEmpty()) {
            return null;
        }
        try {
            // Long.valueOf handles plain integer text such as "12" or "-7".
            return Long.valueOf(text);
        } catch (NumberFormatException e) {
            try {
                // The BigDecimal retry accepts "12.0" or "1E3" as 12 and 1000, and longValueExact
                // rejects "12.5" or anything outside the long range, which ends as null.
                return new BigDecimal(text).longValueExact();
            } catch (ArithmeticException | NumberFormatException ex) {
                return null;
            }
        }
    }

    /**
     * The value as a float; defaultValue when absent or not a number.
     */
    public static float getFloat(Map<String, Object> map, String key, float defaultValue) {
        Object value = map == null ? null : map.get(key);
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof Number) {
            return ((Number) value).floatValue();
        }
        try {
            // Blank text fails parsing and gives the default; text such as "NaN" or "1e3" is
            // accepted by parseFloat.
            return Float.parseFloat(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
