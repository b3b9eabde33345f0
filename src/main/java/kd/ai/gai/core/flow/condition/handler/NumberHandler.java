/*
 * Compares two numeric values under the six relational operators, reading the expected side from
 * its text; IS_EMPTY and IS_NOT_EMPTY only test the actual value for null.
 */
package kd.ai.gai.core.flow.condition.handler;

import java.math.BigDecimal;

import kd.ai.gai.core.flow.condition.Enum.Operator;

public class NumberHandler implements TypeHandler {
    @Override
    public boolean match(Object actualValue, Operator operator, Object expectedValue) {
        // 处理特殊操作符
        if (operator == Operator.IS_EMPTY) {
            return actualValue == null;
        }
        if (operator == Operator.IS_NOT_EMPTY) {
            return actualValue != null;
        }

        // 非特殊操作符，但实际值或预期值为null时
        if (actualValue == null || expectedValue == null) {
            return false;
        }

        // 比较数值大小
        int compareResult;

        // 处理浮点数比较
        if (actualValue instanceof Float || actualValue instanceof Double) {
            double v1 = ((Number) actualValue).doubleValue();
            double v2 = Double.parseDouble(expectedValue.toString());
            compareResult = Double.compare(v1, v2);
        } else {
            // 处理整数比较
            BigDecimal v1 = new BigDecimal(actualValue.toString());
            BigDecimal v2 = new BigDecimal(expectedValue.toString());
            // compareTo ignores scale, so an actual 10 and an expected "10.0" are equal.
            compareResult = v1.compareTo(v2);
        }

        // 根据操作符返回结果
        switch (operator) {
            case EQ:
                return compareResult == 0;
            case NEQ:
                return compareResult != 0;
            case GT:
                return compareResult > 0;
            case GTE:
                return compareResult >= 0;
            case LT:
                return compareResult < 0;
            case LTE:
                return compareResult <= 0;
            default:
                throw new IllegalArgumentException("Unsupported operator type: " + operator);
        }
    }
}
