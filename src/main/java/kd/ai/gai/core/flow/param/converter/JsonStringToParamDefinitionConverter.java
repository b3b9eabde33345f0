/*
 * Infers a ParamDefinition from a sample value rather than from a schema: JSON objects and arrays,
 * booleans, numbers and text become object, array, bool, integer, float, date or string
 * parameters, and sample scalars are stored as constants. fromJsonString is the entry point. Text
 * is trimmed and parsed as JSON where possible, recursing through convertFromJsonObject,
 * convertFromJsonArray and convertFromJsonValue, while text that fails to parse goes to
 * convertFromPlainString for pattern-based guessing. The patterns, isInteger and parseDate are
 * shared helpers, and isValidJson separately reports whether a value parses as JSON. All members
 * are static and keep no state between calls.
 */
package kd.ai.gai.core.flow.param.converter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.regex.Pattern;

import kd.ai.gai.core.flow.param.builder.ParamDefinitionBuilder;
import kd.ai.gai.core.flow.param.define.ParamDefinition;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JSON 字符串到 ParamDefinition 的转换器
 * 支持将 JSON 字符串，或者普通字符串值转换为参数定义
 */
public class JsonStringToParamDefinitionConverter {
    /**
     * Used only to record, at debug level, input that fails JSON parsing.
     */
    private static final Logger log = LoggerFactory.getLogger(JsonStringToParamDefinitionConverter.class);

    // 日期及数字格式正则表达式
    private static final Pattern ISO_DATE_PATTERN = Pattern.compile(
            "\\d{4}-\\d{2}-\\d{2}([T ]\\d{2}:\\d{2}:\\d{2}(\\.\\d{3})?([Z]|[+-]\\d{2}:\\d{2})?)?");
    /**
     * Date-only form, also used by parseDate to choose the yyyy-MM-dd parser for short text.
     */
    private static final Pattern SIMPLE_DATE_PATTERN = Pattern.compile(
            "\\d{4}-\\d{2}-\\d{2}");
    /**
     * Checked with matches(), so the whole text must be digits with an optional leading minus; a
     * plus sign, spaces or grouping do not match.
     */
    private static final Pattern INTEGER_PATTERN = Pattern.compile(
            "^-?\\d+$");
    /**
     * Requires a dot followed by at least one digit, so ".5" and "-0.25" match, while "1." and
     * exponent forms such as "1e5" do not.
     */
    private static final Pattern FLOAT_PATTERN = Pattern.compile(
            "^-?\\d*\\.\\d+$");

    /**
     * 从 JSON 字符串或普通值转换为 ParamDefinition
     *
     * @param input 输入值，可以是 JSON 字符串、普通字符串、数字、布尔值、JSONObject、JSONArray
     * @param paramName 参数名称
     * @return 转换后的参数定义
     */
    public static ParamDefinition fromJsonString(Object input, String paramName) {
        // null input gives a string parameter with no constant.
        if (input == null) {
            return ParamDefinitionBuilder.string(paramName).build();
        }

        // 如果输入已经是 JSONObject 或 JSONArray，直接处理
        if (input instanceof JSONObject) {
            return convertFromJsonObject((JSONObject) input, paramName);
        } else if (input instanceof JSONArray) {
            return convertFromJsonArray((JSONArray) input, paramName);
        } else if (input instanceof Boolean) {
            // 布尔值类型，转换为布尔参数
            return ParamDefinitionBuilder.bool(paramName)
                    .constant((Boolean) input)
                    .build();
        } else if (input instanceof Number) {
            // 数字类型，根据类型转换为整数或浮点数
            Number numValue = (Number) input;

            // A Long or whole Double outside the int range is treated as a float rather than narrowed.
            // A whole Double such as 2.0 becomes integer 2.
            if (isInteger(numValue)) {
                // 整数类型，转换为整数参数
                return ParamDefinitionBuilder.integer(paramName)
                        .constant(numValue.intValue())
                        .build();
            } else {
                // 浮点数类型，转换为浮点参数
                return ParamDefinitionBuilder.ffloat(paramName)
                        .constant(numValue.doubleValue())
                        .build();
            }
        }

        // 转换为字符串
        String strValue = input.toString();
        // Any other input is handled through its toString text, with surrounding whitespace
        // removed before every check.
        String trimmedStr = strValue.trim();

        // 如果字符串为空，返回默认的字符串
        if (trimmedStr.isEmpty()) {
            return ParamDefinitionBuilder.string(paramName).build();
        }

        // 尝试判断是否是 JSON 格式
        try {
            // 检查是否是 JSON 对象
            if (trimmedStr.startsWith("{") && trimmedStr.endsWith("}")) {
                // Brace and bracket checks route text to the object or array parser; if parsing
                // throws, the catch below falls back to plain-string guessing.
                JSONObject jsonObject = JSON.parseObject(trimmedStr);
                return convertFromJsonObject(jsonObject, paramName);
            }

            // 检查是否是 JSON 数组
            if (trimmedStr.startsWith("[") && trimmedStr.endsWith("]")) {
                JSONArray jsonArray = JSON.parseArray(trimmedStr);
                return convertFromJsonArray(jsonArray, paramName);
            }

            // 尝试解析为普通值
            Object jsonValue = JSON.parse(trimmedStr);
            // Other text is parsed as a single JSON value, so "42" becomes an integer constant and
            // "\"abc\"" a string constant abc.
            return convertFromJsonValue(jsonValue, paramName);

        } catch (Exception e) {
            // JSON 解析失败，按普通字符串处理
            log.debug("Failed to parse as JSON, treating as plain string. Input: {}, Error: {}",
                    trimmedStr, e.getMessage());
            // Reached only when JSON parsing throws.
            return convertFromPlainString(trimmedStr, paramName);
        }
    }

    /**
     * JSON 对象转换为 Object 参数
     */
    private static ParamDefinition convertFromJsonObject(JSONObject jsonObject, String paramName) {
        ParamDefinitionBuilder.ObjectParamBuilder builder = ParamDefinitionBuilder.object(paramName);

        // Each key becomes a property of the same name, recursing into nested objects and arrays;
        // a null value becomes a string with no constant.
        for (String key : jsonObject.keySet()) {
            Object value = jsonObject.get(key);
            ParamDefinition propDef = convertFromJsonValue(value, key);
            builder.property(propDef);
        }

        return builder.build();
    }

    /**
     * JSON 数组转换为 Array 参数
     */
    private static ParamDefinition convertFromJsonArray(JSONArray jsonArray, String paramName) {
        // An empty array gives no sample, so the item type falls back to string.
        if (jsonArray.isEmpty()) {
            // 空数组，创建默认的字符串数组
            ParamDefinition itemDef = ParamDefinitionBuilder.string("item").build();
            return ParamDefinitionBuilder.array(paramName, itemDef).build();
        }

        // 取第一个元素作为示例来确定数组元素类型
        Object firstItem = jsonArray.get(0);
        // Only the first element is inspected, so [1, "a"] yields an integer item with constant 1;
        // later elements are neither checked nor stored.
        ParamDefinition itemDef = convertFromJsonValue(firstItem, "item");

        return ParamDefinitionBuilder.array(paramName, itemDef).build();
    }

    /**
     * 根据 JSON 值类型转换为对应的参数定义
     */
    private static ParamDefinition convertFromJsonValue(Object value, String paramName) {
        if (value == null) {
            return ParamDefinitionBuilder.string(paramName).build();
        }

        if (value instanceof JSONObject) {
            return convertFromJsonObject((JSONObject) value, paramName);
        }

        if (value instanceof JSONArray) {
            return convertFromJsonArray((JSONArray) value, paramName);
        }

        if (value instanceof String) {
            String strValue = (String) value;
            // 判断字符串类型
            if (isDateString(strValue)) {
                // Unlike the plain-string path, a date string that parseDate cannot read still
                // becomes a date here, with null passed as its constant.
                return ParamDefinitionBuilder.date(paramName)
                        .constant(parseDate(strValue))
                        .build();
            } else {
                return ParamDefinitionBuilder.string(paramName)
                        .constant(strValue)
                        .build();
            }
        }

        if (value instanceof Boolean) {
            return ParamDefinitionBuilder.bool(paramName)
                    .constant((Boolean) value)
                    .build();
        }

        if (value instanceof Number) {
            // Same integer/float split as for top-level numbers; non-integral values keep full
            // double precision as the constant.
            Number numValue = (Number) value;
            // 判断是整数还是浮点数
            if (isInteger(numValue)) {
                return ParamDefinitionBuilder.integer(paramName)
                        .constant(numValue.intValue())
                        .build();
            } else {
                return ParamDefinitionBuilder.ffloat(paramName)
                        .constant(numValue.doubleValue())
                        .build();
            }
        }

        // 其他类型视为字符串
        return ParamDefinitionBuilder.string(paramName)
                .constant(value.toString())
                .build();
    }

    /**
     * 从普通字符串转换为参数定义
     * 智能识别字符串的实际类型
     */
    private static ParamDefinition convertFromPlainString(String str, String paramName) {
        // 尝试识别布尔值
        if ("true".equalsIgnoreCase(str) || "false".equalsIgnoreCase(str)) {
            // Case is ignored, so "TRUE" gives the constant true.
            return ParamDefinitionBuilder.bool(paramName)
                    .constant(Boolean.parseBoolean(str))
                    .build();
        }

        // 尝试识别整数
        if (INTEGER_PATTERN.matcher(str).matches()) {
            // Text that matches but exceeds the int range, such as 99999999999, makes parseInt
            // throw; it has no dot, so the float check fails too, and it ends as a string
            // constant.
            try {
                int intValue = Integer.parseInt(str);
                return ParamDefinitionBuilder.integer(paramName)
                        .constant(intValue)
                        .build();
            } catch (NumberFormatException e) {
                // 解析失败，继续其他判断
            }
        }

        // 尝试识别浮点数
        if (FLOAT_PATTERN.matcher(str).matches()) {
            try {
                double doubleValue = Double.parseDouble(str);
                return ParamDefinitionBuilder.ffloat(paramName)
                        .constant(doubleValue)
                        .build();
            } catch (NumberFormatException e) {
                // 解析失败，继续其他判断
            }
        }

        // 尝试识别日期
        if (isDateString(str)) {
            Object dateValue = parseDate(str);
            // A string that matches a date pattern but cannot be parsed stays a string here.
            if (dateValue != null) {
                return ParamDefinitionBuilder.date(paramName)
                        .constant(dateValue)
                        .build();
            }
        }

        // 默认按字符串处理
        return ParamDefinitionBuilder.string(paramName)
                .constant(str)
                .build();
    }

    /**
     * 判断字符串是否是日期格式
     */
    private static boolean isDateString(String str) {
        // The whole text must match; ISO_DATE_PATTERN already accepts the date-only form, since
        // its time part is optional.
        return ISO_DATE_PATTERN.matcher(str).matches() ||
                SIMPLE_DATE_PATTERN.matcher(str).matches();
    }

    /**
     * 解析日期字符串
     */
    private static Object parseDate(String dateStr) {
        try {
            // 尝试解析 ISO 格式日期
            if (dateStr.length() >= 19) {
                SimpleDateFormat iso8601 = new SimpleDateFormat(
                        dateStr.charAt(10) == 'T' ? "yyyy-MM-dd'T'HH:mm:ss" : "yyyy-MM-dd HH:mm:ss");
                // The zone suffix is what follows the seconds, minus any .ddd milliseconds:
                // ".123+08:00" leaves "+08:00", read as GMT+08:00, and "Z" maps to UTC.
                String zone = dateStr.substring(19).replaceFirst("^\\.\\d{3}", "");
                if (!zone.isEmpty()) {
                    iso8601.setTimeZone(TimeZone.getTimeZone("Z".equals(zone) ? "UTC" : "GMT" + zone));
                }
                // Only the first 19 characters, the date and the seconds, are parsed. Milliseconds
                // are dropped; a given zone is applied, otherwise the JVM default time zone is used.
                // Text with a time that passed the ISO pattern always has at least 19 characters.
                return iso8601.parse(dateStr.substring(0, 19)); // 截取前19个字符
            } else if (SIMPLE_DATE_PATTERN.matcher(dateStr).matches()) {
                // Date-only text is parsed as midnight in the JVM default time zone.
                SimpleDateFormat simple = new SimpleDateFormat("yyyy-MM-dd");
                return simple.parse(dateStr);
            }
        } catch (ParseException e) {
            // 解析失败，返回null
        }
        // Text matching neither branch yields null.
        return null;
    }

    /**
     * 判断数字是否是整数
     */
    private static boolean isInteger(Number number) {
        // Any other Number type, such as BigDecimal or BigInteger, returns false, and callers then
        // treat it as a float.
        if (number instanceof Integer) {
            return true;
        }
        if (number instanceof Long) {
            return number.longValue() >= Integer.MIN_VALUE && number.longValue() <= Integer.MAX_VALUE;
        }
        if (number instanceof Double || number instanceof Float) {
            double doubleValue = number.doubleValue();
            // A whole, finite value within the int range counts: 7.0 is true, while 7.5 and 1e10
            // are false; NaN fails the floor comparison.
            return doubleValue == Math.floor(doubleValue) && !Double.isInfinite(doubleValue)
                    && doubleValue >= Integer.MIN_VALUE && doubleValue <= Integer.MAX_VALUE;
        }
        return false;
    }

    /**
     * 验证字符串是否是有效的 JSON
     * @param input 输入值
     * @return 是否是有效 JSON
     */
    public static boolean isValidJson(Object input) {
        // null, and blank text below, are reported as not JSON.
        if (input == null) return false;

        // 如果已经是 JSONObject 或 JSONArray，直接返回 true
        if (input instanceof JSONObject || input instanceof JSONArray) {
            return true;
        }

        // 如果是布尔值或数字类型，认为是有效的 JSON 值
        if (input instanceof Boolean || input instanceof Number) {
            return true;
        }

        // 对于字符串，尝试解析
        if (input instanceof String) {
            String jsonStr = (String) input;
            if (jsonStr.trim().isEmpty()) return false;

            try {
                // Validity means only that JSON.parse does not throw; the parsed result is
                // discarded.
                JSON.parse(jsonStr.trim());
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        // 其他类型尝试转换为字符串
        try {
            // Other objects are judged by their toString text.
            String strValue = input.toString();
            if (strValue.trim().isEmpty()) return false;

            JSON.parse(strValue.trim());
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
