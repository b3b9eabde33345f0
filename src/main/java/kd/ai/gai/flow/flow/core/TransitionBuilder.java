/*
 * Wraps one Transition so that its condition can be set only while the owning FlowBuilder is open.
 */
package kd.ai.gai.flow.flow.core;

import kd.ai.gai.flow.flow.core.plugin.Condition;

/**
 * Sets up a transition made by FlowBuilder.transition.
 */
public final class TransitionBuilder {

    private final FlowBuilder flowBuilder;
    private final Transition transition;

    TransitionBuilder(FlowBuilder flowBuilder, Transition transition) {
        this.flowBuilder = flowBuilder;
        this.transition = transition;
    }

    /** The transition is taken only when the condition holds. */
    public TransitionBuilder setCondition(Condition condition) {
        // Checked first, so a closed builder changes nothing; passing null makes the transition
        // unconditional again.
        flowBuilder.ensureOpen();
        transition.setCondition(condition);
        return this;
    }

    public Transition getTransition() {
        return transition;
    }
}
