/*
 * Compares two points in time after reducing both to epoch milliseconds. Inputs may be numbers,
 * numeric text, or date text in one of the listed patterns. IS_EMPTY and IS_NOT_EMPTY only test
 * the actual value for null; EQ, GT and LT are supported, and any other operator throws
 * IllegalArgumentException.
 */
package kd.ai.gai.core.flow.condition.handler;

import java.text.ParseException;
import java.util.Date;

import kd.ai.gai.core.flow.condition.Enum.Operator;

import org.apache.commons.lang3.time.DateUtils;

public class DateHandler implements TypeHandler {
    /**
     * Handed to DateUtils.parseDate; text matching none of these raises ParseException, which
     * match rewraps as IllegalArgumentException.
     */
    private static final String[] COMMON_DATE_FORMATS = {
            "yyyy-MM-dd",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd HH:mm:ss.SSS",
            "yyyy/MM/dd",
            "yyyy/MM/dd HH:mm:ss",
            "yyyy/MM/dd HH:mm:ss.SSS",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd'T'HH:mm:ssZ",
            "EEE, dd MMM yyyy HH:mm:ss z"
    };

    @Override
    public boolean match(Object actualValue, Operator operator, Object expectedValue) {
        // 空值检查处理
        if (operator == Operator.IS_EMPTY) {
            return actualValue == null;
        }
        if (operator == Operator.IS_NOT_EMPTY) {
            return actualValue != null;
        }
        if (actualValue == null || expectedValue == null) {
            return false;
        }
        try {
            // 统一转换为毫秒级时间戳
            long actualTs = toMillis(actualValue);
            long expectedTs = toMillis(expectedValue);

            switch (operator) {
                case EQ:
                    // 等于比较时允许秒级精度差异（当其中一个没有毫秒部分时）
                    return actualTs / 1000 == expectedTs / 1000;
                case GT:
                    return actualTs > expectedTs;
                case LT:
                    return actualTs < expectedTs;
                default:
                    throw new IllegalArgumentException("Unsupported operator type: " + operator);
            }
        } catch (NumberFormatException | ParseException e) {
            throw new IllegalArgumentException("Date format error", e);
        }
    }

    private long toMillis(Object value) throws ParseException {
        long ts;
        if (value instanceof Number) {
            ts = ((Number) value).longValue();
        } else {
            // 尝试解析为长整型
            try {
                // Numeric text is read as a timestamp before any date pattern is tried.
                ts = Long.parseLong(value.toString());
            } catch (NumberFormatException e) {
                // 解析失败则尝试时间格式
                Date date = DateUtils.parseDate(value.toString(), COMMON_DATE_FORMATS);
                ts = date.getTime();
            }
        }

        // 自动识别秒级和毫秒级
        return ts < 10000000000L ? ts * 1000 : ts;
    }
}
