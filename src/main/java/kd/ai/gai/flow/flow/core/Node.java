/*
 * Read-only view of a flow node; attribute access comes from VariableScope.
 */
package kd.ai.gai.flow.flow.core;

/**
 * A node of a flow definition.
 */
public interface Node extends VariableScope {

    String getId();

    String getTitle();

    Flow getFlow();
}
