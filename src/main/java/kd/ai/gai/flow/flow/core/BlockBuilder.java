/*
 * Lets the flow and its nodes be built through one interface, so nodes and variables are declared
 * the same way at every depth.
 */
package kd.ai.gai.flow.flow.core;

import kd.ai.gai.flow.dt.DataType;
import kd.ai.gai.flow.flow.core.i.model.VariableImpl;

/**
 * Something nodes and variables can be added to: the flow (FlowBuilder, its root block) or a node
 * (NodeBuilder, which becomes a block once it has children).
 */
public interface BlockBuilder {

    /** Adds a child node; node ids are unique in the whole flow. */
    NodeBuilder node(String id, String name);

    /**
     * Declares a variable on this block. It can be found by name or id; set attributes on the
     * returned variable.
     */
    VariableImpl variable(String id, String name, String description, DataType type);

    /**
     * Same as the four-argument form, but gives the variable an initial value as well.
     */
    VariableImpl variable(String id, String name, String description, DataType type, Object initValue);
}
