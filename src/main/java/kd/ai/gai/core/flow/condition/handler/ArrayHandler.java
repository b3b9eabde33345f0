/*
 * Evaluates a condition operator against a value that should be a Collection. A non-collection
 * actual value is treated as absent, so IS_EMPTY holds and every other operator is false. The six
 * relational operators compare sizes through compareSize, CONTAINS and NOT_CONTAINS go through
 * checkContains, and any other operator throws IllegalArgumentException.
 */
package kd.ai.gai.core.flow.condition.handler;

import java.util.Collection;
import java.util.Map;

import kd.ai.gai.core.flow.condition.Enum.Operator;

public class ArrayHandler implements TypeHandler {
    @Override
    public boolean match(Object actualValue, Operator operator, Object expectedValue) {
        // 处理特殊操作符
        Collection<?> collection = toCollection(actualValue);
        // These two are answered before the null guard, so a missing or non-collection value still
        // gets a real answer instead of false.
        if (operator == Operator.IS_EMPTY) {
            return collection == null || collection.isEmpty();
        }
        if (operator == Operator.IS_NOT_EMPTY) {
            return collection != null && !collection.isEmpty();
        }

        // 非特殊操作符，但实际值或预期值为null时
        if (collection == null || expectedValue == null) {
            return false;
        }

        // 处理其他操作符
        switch (operator) {
            case GT:
            case GTE:
            case LT:
            case LTE:
            case EQ:
            case NEQ:
                // Element counts are compared, not elements: a list of 3 items under GT with
                // expected 2 yields true.
                return compareSize(collection, operator, expectedValue);
            case CONTAINS:
                return checkContains(collection, expectedValue);
            case NOT_CONTAINS:
                return !checkContains(collection, expectedValue);
            default:
                throw new IllegalArgumentException("Unsupported operator type: " + operator);
        }
    }

    /**
     * Returns null instead of wrapping, so a String or an array given as the actual value counts
     * as empty.
     */
    private Collection<?> toCollection(Object obj) {
        if (obj instanceof Collection) {
            return (Collection<?>) obj;
        }
        return null;
    }

    private boolean compareSize(Collection<?> actualCol, Operator operator, Object expectedValue) {
        int actualSize = actualCol.size();
        int expectedSize;

        // 转换预期值为整数
        if (expectedValue instanceof Integer) {
            expectedSize = (Integer) expectedValue;
        } else if (expectedValue instanceof Collection) {
            expectedSize = ((Collection<?>) expectedValue).size();
        } else {
            try {
                expectedSize = Integer.parseInt(expectedValue.toString());
            } catch (NumberFormatException e) {
                return false;
            }
        }

        switch (operator) {
            case GT:
                return actualSize > expectedSize;
            case GTE:
                return actualSize >= expectedSize;
            case LT:
                return actualSize < expectedSize;
            case LTE:
                return actualSize <= expectedSize;
            case EQ:
                return actualSize == expectedSize;
            case NEQ:
                return actualSize != expectedSize;
            default:
                // Only reached for an operator outside the six relational ones, which match never
                // passes here.
                return false;
        }
    }

    private boolean checkContains(Collection<?> actualCol, Object expectedValue) {

        if (expectedValue == null) {
            return false;
        }

        // 判断集合元素类型，复杂对象不参与contains判断
        Object item = actualCol.isEmpty() ? null : actualCol.iterator().next();
        if (item instanceof Map || item instanceof Collection) {
            return false;
        }

        // 处理预期值为集合的情况
        if (expectedValue instanceof Collection) {
            Collection<?> expectedCol = toCollection(expectedValue);
            return actualCol.containsAll(expectedCol);
        }

        // 处理预期值为单个元素的情况
        return actualCol.contains(expectedValue);
    }
}
