/*
 * Compares boolean-like values for equality after turning any non-Boolean into a Boolean through
 * its text; operators other than EQ and NEQ print to standard error and return false.
 */
package kd.ai.gai.core.flow.condition.handler;

import java.util.Objects;

import kd.ai.gai.core.flow.condition.Enum.Operator;

public class BooleanHandler implements TypeHandler {

    @Override
    public boolean match(Object actualValue, Operator operator, Object expectedValue) {
        if (operator == Operator.IS_EMPTY) {
            return actualValue == null;
        }
        if (operator == Operator.IS_NOT_EMPTY) {
            return actualValue != null;
        }
        if (actualValue == null || expectedValue == null) {
            return false;
        }
        // 转换为Boolean类型
        Boolean actual = toBoolean(actualValue);
        Boolean expected = toBoolean(expectedValue);
        switch (operator) {
            case EQ:
                return Objects.equals(actual, expected);
            case NEQ:
                return !Objects.equals(actual, expected);
            default:
                System.err.println("Unsupported operator: " + operator);
                return false;
        }
    }

    private Boolean toBoolean(Object value) {
        if (value == null) return null;
        if (value instanceof Boolean) return (Boolean) value;
        // Boolean.valueOf is true only for "true" in any letter case, so "TRUE" matches true,
        // while "yes" or "1" become false.
        return Boolean.valueOf(value.toString());
    }
}
