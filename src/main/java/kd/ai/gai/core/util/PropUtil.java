/*
 * Walks a path through parsed JSON, segment by segment: child steps into a map key or a numeric
 * list position, element applies bracket indexes, and enter parses JSON held as text before either
 * one looks inside. Any missing key, bad index or non-container on the way ends the walk with
 * null.
 */
package kd.ai.gai.core.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

/**
 * 按属性路径取 JSON 中的值。路径以点分隔，每段可带数组下标，如 "data.items[0].name"；数组也可直接用数字段，如 "items.0"。
 */
public final class PropUtil {

    private PropUtil() {
    }

    /**
     * The value at the path; null when a part of the path is missing or the value is not a
     * container there. A string holding JSON is entered as that JSON.
     */
    public static Object getValueByPath(Object root, String path) {
        if (root == null || path == null || path.isEmpty()) {
            // A null or empty path returns the root itself, not null.
            return root;
        }
        Object current = root;
        // Keys that contain dots cannot be reached, and an empty segment, as in "a..b", is
        // skipped.
        for (String part : path.split("\\.")) {
            if (current == null) {
                return null;
            }
            String name = part;
            int bracket = part.indexOf('[');
            if (bracket >= 0) {
                name = part.substring(0, bracket);
            }
            // A segment that is only an index, such as "[1]", indexes the current value directly.
            if (!name.isEmpty()) {
                current = child(current, name);
            }
            // Repeated brackets are applied in order, so "m[0][2]" takes element 2 of the first
            // element of m.
            while (bracket >= 0 && current != null) {
                int close = part.indexOf(']', bracket);
                // An unclosed bracket ends the walk with null.
                if (close < 0) {
                    return null;
                }
                current = element(current, part.substring(bracket + 1, close).trim());
                bracket = part.indexOf('[', close);
            }
        }
        return current;
    }

    private static Object child(Object container, String name) {
        Object value = enter(container);
        if (value instanceof Map) {
            return ((Map<?, ?>) value).get(name);
        }
        if (value instanceof List) {
            // A plain name on a list is read as an index, which is how "items.0" works.
            return element(value, name);
        }
        return null;
    }

    private static Object element(Object container, String index) {
        Object value = enter(container);
        if (!(value instanceof List)) {
            return null;
        }
        try {
            int i = Integer.parseInt(index);
            List<?> list = (List<?>) value;
            // Negative or too-large indexes give null instead of throwing.
            return i >= 0 && i < list.size() ? list.get(i) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Object enter(Object value) {
        if (value instanceof String) {
            String text = ((String) value).trim();
            // Only text that starts with { or [ is parsed, and it is parsed again on every step
            // that reaches it.
            if (text.startsWith("{") || text.startsWith("[")) {
                try {
                    Object parsed = JSON.parse(text);
                    if (parsed instanceof JSONObject || parsed instanceof JSONArray) {
                        return parsed;
                    }
                } catch (RuntimeException e) {
                    // Text that fails to parse stays a string, which child and element then treat
                    // as not a container, giving null.
                    return value;
                }
            }
        }
        return value;
    }
}
