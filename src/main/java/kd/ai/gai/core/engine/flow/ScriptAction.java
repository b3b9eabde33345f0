package kd.ai.gai.core.engine.flow;

/**
 * A platform-script node of the older designer; kept so stored flows and the node catalogue
 * (ExecutionNodeType.SCRIPT) still resolve. Its script runs as a code node.
 */
public class ScriptAction extends Action {

    private static final long serialVersionUID = 1L;
}
