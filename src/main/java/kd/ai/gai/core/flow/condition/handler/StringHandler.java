/*
 * Compares values as text via String.valueOf, so 5 and "5" are equal under EQ. IS_EMPTY and
 * IS_NOT_EMPTY look only at the actual text. Operators such as GT fall to the default and return
 * false.
 */
package kd.ai.gai.core.flow.condition.handler;

import kd.ai.gai.core.flow.condition.Enum.Operator;
import kd.bos.dataentity.utils.StringUtils;

public class StringHandler implements TypeHandler {
    @Override
    public boolean match(Object actualValue, Operator operator, Object expectedValue) {
        String s1 = actualValue == null ? null : String.valueOf(actualValue);
        String s2 = expectedValue == null ? null : String.valueOf(expectedValue);

        switch (operator) {
            case EQ:
                return StringUtils.equals(s1, s2);
            case NEQ:
                return !StringUtils.equals(s1, s2);
            case IS_EMPTY:
                return StringUtils.isBlank(s1);
            case IS_NOT_EMPTY:
                return StringUtils.isNotBlank(s1);
            case CONTAINS:
                return StringUtils.contains(s1, s2);
            case NOT_CONTAINS:
                return !StringUtils.contains(s1, s2);
            default:
                return false;
        }
    }
}
