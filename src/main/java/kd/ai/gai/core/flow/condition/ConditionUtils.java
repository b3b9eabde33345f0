/*
 * Builds the parameter name for a condition group from its sequence; seq 3 gives "case_3".
 */
package kd.ai.gai.core.flow.condition;

public class ConditionUtils {
    public static String getConditionGroupParamName(int seq) {
        return "case_" + seq;
    }
}
