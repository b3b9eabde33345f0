package kd.ai.gai.core.flow.build.attribute;

/**
 * Attribute keys set on engine nodes (use {@code name()} as the key).
 */
public enum NodeAttribute {
    /** Integer id of the designer action the node runs for. */
    NODE_ID,
    /** Boolean: the node's own variables are initialised when it becomes ready. */
    REQUIRES_INIT_VARIABLES,
    /** Boolean: the node keeps a trace log of its own. */
    REQUIRES_TRACE_LOG
}
