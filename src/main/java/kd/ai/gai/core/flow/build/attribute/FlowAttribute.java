package kd.ai.gai.core.flow.build.attribute;

/**
 * Attribute keys set on a built engine flow (use {@code name()} as the key).
 */
public enum FlowAttribute {
    /** The designer flow (engine.flow.Flow) the engine flow was built from. */
    GAI_FLOW,
    /** The ParamMode the flow's values are kept in. */
    PARAM_MODE
}
