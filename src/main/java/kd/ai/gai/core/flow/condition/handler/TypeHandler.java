/*
 * Shared contract: decides whether an actual value satisfies an operator against an expected
 * value.
 */
package kd.ai.gai.core.flow.condition.handler;

import kd.ai.gai.core.flow.condition.Enum.Operator;

public interface TypeHandler {
    boolean match(Object actualValue, Operator operator, Object expectedValue);
}
