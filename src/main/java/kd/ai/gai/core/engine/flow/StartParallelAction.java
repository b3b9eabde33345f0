/*
 * Adds nothing to the base action; only its class marks the parallel start.
 */
package kd.ai.gai.core.engine.flow;

/**
 * Marker node at the start of a parallel body in the designer; it has no behaviour of its own.
 */
public class StartParallelAction extends Action {

    private static final long serialVersionUID = 1L;
}
