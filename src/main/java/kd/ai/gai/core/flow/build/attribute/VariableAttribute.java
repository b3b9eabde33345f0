package kd.ai.gai.core.flow.build.attribute;

/**
 * Attribute keys set on engine variables (use {@code name()} as the key).
 */
public enum VariableAttribute {
    /** Integer id of the designer node the variable belongs to. */
    NODE_ID,
    /** Boolean: the variable is initialised from its parameter definition when its node starts. */
    REQUIRES_INIT,
    /** The ParamDefinition the variable was declared from. */
    PARAM_DEFINITION
}
