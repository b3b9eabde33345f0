/*
 * Tests map-like values for emptiness or key containment. toMap first normalises the actual value:
 * Maps are used as they are, JSON-object strings are parsed, other strings become an empty map,
 * and other objects are converted with Jackson. IS_EMPTY, IS_NOT_EMPTY, CONTAINS and NOT_CONTAINS
 * are accepted; any other operator throws IllegalArgumentException.
 */
package kd.ai.gai.core.flow.condition.handler;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collections;
import java.util.Map;

import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.flow.condition.Enum.Operator;

public class ObjectHandler implements TypeHandler {
    @Override
    public boolean match(Object actualValue, Operator operator, Object expectedValue) {
        // 处理特殊操作符
        Map<String, Object> actualMap = toMap(actualValue);
        if (operator == Operator.IS_EMPTY) {
            return actualMap == null || actualMap.isEmpty();
        }
        if (operator == Operator.IS_NOT_EMPTY) {
            return actualMap != null && !actualMap.isEmpty();
        }

        // 处理其他支持的操作符
        if (operator == Operator.CONTAINS) {
            return checkContains(actualMap, expectedValue);
        }
        if (operator == Operator.NOT_CONTAINS) {
            return !checkContains(actualMap, expectedValue);
        }

        // 不支持的操作符
        throw new IllegalArgumentException("Unsupported operator type: " + operator);
    }

    private Map<String, Object> toMap(Object obj) {
        if (obj == null) {
            return null;
        }

        // 如果已经是 Map，直接返回
        if (obj instanceof Map) {
            // The cast does not check key types; a map with non-String keys is used as it is.
            return (Map<String, Object>) obj;
        }

        // 尝试将 JSON 字符串解析为 Map
        if (obj instanceof String) {
            String str = ((String) obj).trim();
            // Only text starting with { and ending with } is parsed; a failed parse or any other
            // string gives an empty map, so IS_EMPTY is true for "hello".
            if (str.startsWith("{") && str.endsWith("}")) {
                try {
                    return JsonUtil.fromJson(str, Map.class);
                } catch (Exception e) {
                    // 解析失败，返回空Map
                    return Collections.emptyMap();
                }
            }
            // 非JSON字符串，返回空Map
            return Collections.emptyMap();
        }

        // 其他类型的对象尝试用 Jackson 转换为 Map
        try {
            // Conversion failures also give an empty map instead of propagating.
            return new ObjectMapper().convertValue(obj, new TypeReference<Map<String, Object>>() {
            });
        } catch (Exception e) {
            return Collections.emptyMap();
        }
    }

    private boolean checkContains(Map<String, Object> actualMap, Object expectedValue) {
        if (expectedValue == null || actualMap == null) {
            return false;
        }

        // 如果预期值是字符串，检查是否包含该key
        if (expectedValue instanceof String) {
            // A String expected value is treated as one key name.
            return actualMap.containsKey((String) expectedValue);
        }

        // 如果预期值是Map，检查是否是子集
        if (expectedValue instanceof Map) {
            Map<String, Object> expectedMap = toMap(expectedValue);
            // Only keys are compared, never values: {a:1,b:2} contains {a:9}.
            return actualMap.keySet().containsAll(expectedMap.keySet());
        }

        // Any other expected type, such as a list of key names, never matches.
        return false;
    }
}
