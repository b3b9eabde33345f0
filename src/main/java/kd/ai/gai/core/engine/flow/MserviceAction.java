/*
 * Declares no fields or behaviour; only the class itself matters, as the type a stored node
 * resolves to.
 */
package kd.ai.gai.core.engine.flow;

/**
 * A micro-service node of the older designer; kept so stored flows and the node catalogue
 * (ExecutionNodeType.MSERVICE) still resolve.
 */
public class MserviceAction extends Action {

    private static final long serialVersionUID = 1L;
}
