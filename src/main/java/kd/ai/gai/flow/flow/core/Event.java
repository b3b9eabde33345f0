/*
 * Lists the lifecycle events in delivery order; listeners tell them apart by constant, and
 * getLabel gives their text form.
 */
package kd.ai.gai.flow.flow.core;

/**
 * Events delivered to a node's listeners, in this order for each execution of a node:
 * ON_CREATED, ON_READY, (the application's invoke) ON_APP_STARTED, (children, for a block node)
 * ON_CHILDREN_FINISHED, ON_COMPLETED, (conditions of the outgoing transitions) ON_TRANSFERRED.
 * ON_SUSPENED goes to the live executions when the runtime stops on a failure or a suspend,
 * ON_TERMINATED when it is terminated.
 */
public enum Event {
    ON_CREATED,
    ON_READY,
    ON_APP_STARTED,
    ON_CHILDREN_FINISHED,
    ON_COMPLETED,
    ON_TRANSFERRED,
    ON_SUSPENED,
    ON_TERMINATED;

    /** The label of the event, its name; {@code Event.valueOf(label)} gives it back. */
    public String getLabel() {
        // Uses name() instead of a separate field, so renaming a constant also changes its label.
        return name();
    }
}
