package kd.ai.gai.core.flow.param.execution;

/**
 * How a flow keeps node values at run time.
 */
public enum ParamMode {
    /**
     * Older flows: values are memory properties named "VAR_VALUE_&lt;nodeId&gt;.&lt;name&gt;"
     * (see FlowUtils).
     */
    PROPERTY,
    /** Values are engine variables declared per node parameter (see VariableBuilderFactory). */
    VARIABLE
}
