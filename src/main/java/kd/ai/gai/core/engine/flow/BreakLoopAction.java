/*
 * Adds no fields; the node's class alone marks the loop break.
 */
package kd.ai.gai.core.engine.flow;

/**
 * Ends the loop that contains it (its block node): the loop stops before its next pass.
 */
public class BreakLoopAction extends Action {

    private static final long serialVersionUID = 1L;
}
