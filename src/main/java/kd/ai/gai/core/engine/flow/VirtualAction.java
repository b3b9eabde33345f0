/*
 * Adds no fields or behaviour to Action, so only the class tells these nodes apart.
 */
package kd.ai.gai.core.engine.flow;

/**
 * A node that exists only at run time (for example the inner nodes a loop or batch is built
 * from); it is never stored in a designer flow.
 */
public class VirtualAction extends Action {

    private static final long serialVersionUID = 1L;
}
