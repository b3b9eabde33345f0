/*
 * Holds the parsed condition groups of a branch node in one list whose order matches the case
 * numbers.
 */
package kd.ai.gai.core.engine.flow;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.flow.condition.model.ConditionNode;

/**
 * The condition branch node. Case i is described twice: its condition JSON is the constant of the
 * input parameter "case_i", and the node sets its output parameter "case_i" to "true" for the
 * first case that holds (the output "case_n", n = number of conditions, is the default branch).
 * The transfer leaving branch i has outputIndex i and is taken when output case_i is "true"; a
 * branch whose input parameter case_i is missing gets no guard, so the default branch needs an
 * input case_n too (without condition text). conditions holds the parsed groups, one per
 * condition, in order.
 */
public class ConditionAction extends Action {

    private static final long serialVersionUID = 1L;

    /**
     * Starts empty and is recreated by the getter when set to null, so getConditions never returns
     * null; entry i belongs to case_i and the default branch has no entry, so with two conditions
     * the list has size 2 and case_2 is the default.
     */
    private List<ConditionNode> conditions = new ArrayList<>();

    public List<ConditionNode> getConditions() {
        if (conditions == null) {
            conditions = new ArrayList<>();
        }
        return conditions;
    }

    public void setConditions(List<ConditionNode> conditions) {
        this.conditions = conditions;
    }
}
