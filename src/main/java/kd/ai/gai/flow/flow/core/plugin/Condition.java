/*
 * Predicate contract for transitions, evaluated against the leaving node's execution, with
 * optional preparation when the flow is built.
 */
package kd.ai.gai.flow.flow.core.plugin;

import kd.ai.gai.flow.flow.core.Execution;
import kd.ai.gai.flow.flow.core.VariableScope;

/**
 * Guards a transition: it is taken when test returns true. test gets the execution of the node
 * the transition leaves, after its ON_COMPLETED; compile gets that node when the flow is built.
 */
public interface Condition {

    boolean test(Execution e);

    default void compile(VariableScope scope) {
    }
}
