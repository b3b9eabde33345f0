/*
 * Sets up one NodeImpl while its FlowBuilder is still open: each change first calls
 * flowBuilder.ensureOpen and then writes straight into the node, so nothing is buffered. node()
 * creates a child NodeImpl with its own NodeBuilder, registers that builder with the FlowBuilder
 * and links the child into both the node and this builder's child list. Gateway and asynchronous
 * markers all go through pattern, which stores a value under a NodeImpl pattern name. The chain
 * and batch forms of asyncBegin share the ASYNC_BEGIN name, so a later call replaces an earlier
 * one.
 */
package kd.ai.gai.flow.flow.core;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.flow.connector.server.TaskExecutor;
import kd.ai.gai.flow.dt.DataType;
import kd.ai.gai.flow.flow.core.i.model.AsyncSpec;
import kd.ai.gai.flow.flow.core.i.model.NodeImpl;
import kd.ai.gai.flow.flow.core.i.model.VariableImpl;
import kd.ai.gai.flow.flow.core.plugin.Application;
import kd.ai.gai.flow.flow.core.plugin.Await;
import kd.ai.gai.flow.flow.core.plugin.Callback;
import kd.ai.gai.flow.flow.core.plugin.Listener;

/**
 * Sets up one node: its plugins, listeners, attributes, patterns, variables and child nodes.
 * <p>
 * Gateways: every node follows all its outgoing transitions whose condition holds (outside a
 * multiChoice, those without condition only when no conditional one holds), and a node several
 * paths lead to waits until no other live path of its block can still reach it. andSplit,
 * multiChoice and smartMerge record that intent on the node (see NodeImpl patterns).
 */
public final class NodeBuilder implements BlockBuilder {

    private final FlowBuilder flowBuilder;
    private final NodeImpl node;
    private final List<NodeBuilder> children = new ArrayList<>();

    NodeBuilder(FlowBuilder flowBuilder, NodeImpl node) {
        this.flowBuilder = flowBuilder;
        this.node = node;
    }

    public String getId() {
        return node.getId();
    }

    public NodeImpl getNode() {
        return node;
    }

    public FlowBuilder getFlowBuilder() {
        return flowBuilder;
    }

    @Override
    public NodeBuilder node(String id, String name) {
        flowBuilder.ensureOpen();
        if (id == null) {
            throw new IllegalArgumentException("node id is null");
        }
        NodeImpl child = new NodeImpl(id, name, node.getFlow(), node);
        NodeBuilder builder = new NodeBuilder(flowBuilder, child);
        // The builder is registered with the FlowBuilder as well as kept in children, so it is
        // reachable both from the flow and through children().
        flowBuilder.register(builder);
        node.addChild(child);
        children.add(builder);
        return builder;
    }

    @Override
    public VariableImpl variable(String id, String name, String description, DataType type) {
        return variable(id, name, description, type, null);
    }

    @Override
    public VariableImpl variable(String id, String name, String description, DataType type, Object initValue) {
        flowBuilder.ensureOpen();
        // Id and name default to each other: variable(null, "count", ...) gets id "count", and
        // variable("v1", null, ...) gets name "v1". The variable is declared on this node and
        // registered with the FlowBuilder.
        String varName = name == null ? id : name;
        VariableImpl variable = new VariableImpl(id == null ? varName : id, varName, description, type, initValue, node);
        node.declare(variable);
        flowBuilder.registerVariable(variable);
        return variable;
    }

    /** The node's body, without callback or await. */
    public NodeBuilder biz(Application application) {
        // Passing null for callback and await means a later biz(app) clears any callback and await
        // set earlier, since setBiz overwrites all three.
        return biz(application, null, null);
    }

    /** The node's body, the callback taking results it waits for, and the await it waits with. */
    public NodeBuilder biz(Application application, Callback callback, Await await) {
        flowBuilder.ensureOpen();
        node.setBiz(application, callback, await);
        return this;
    }

    /** Adds a listener for an event; listeners of one event are called in the order added. */
    public NodeBuilder listener(Event event, Listener listener) {
        flowBuilder.ensureOpen();
        node.addListener(event, listener);
        return this;
    }

    /**
     * Unlike the other setters this does not call ensureOpen, so attributes stay writable after
     * building, matching NodeImpl's synchronized attribute map.
     */
    public NodeBuilder setAttribute(String name, Object value) {
        node.setAttribute(name, value);
        return this;
    }

    /** Builders of the direct children. */
    public NodeBuilder[] children() {
        // Returns a fresh array on each call, so changing it leaves this builder's list untouched.
        return children.toArray(new NodeBuilder[0]);
    }

    /** Marks a split whose outgoing transitions are all taken. */
    public NodeBuilder andSplit() {
        return pattern(NodeImpl.AND_SPLIT, Boolean.TRUE);
    }

    /** Marks a split whose outgoing transitions are taken when their conditions hold. */
    public NodeBuilder multiChoice() {
        return pattern(NodeImpl.MULTI_CHOICE, Boolean.TRUE);
    }

    /** Marks a merge that waits for every path still able to reach it. */
    public NodeBuilder smartMerge() {
        return pattern(NodeImpl.SMART_MERGE, Boolean.TRUE);
    }

    /**
     * Runs the branch starting at this node apart from its block, on the executor: the variables
     * {@code inputs} are copied into the branch, and when the branch has run its ASYNC_END node
     * the variables {@code outputs} are copied back and the block goes on from there.
     */
    public NodeBuilder asyncBegin(TaskExecutor executor, String[] inputs, String[] outputs) {
        // Null inputs or outputs become empty arrays in AsyncSpec, so a branch given neither
        // copies no variables in or out.
        return pattern(NodeImpl.ASYNC_BEGIN, new AsyncSpec(executor, inputs, outputs));
    }

    /**
     * Runs this node once per item of the list {@code itemMapping.from}, each run on the executor
     * with its item in {@code itemMapping.to} and copies of {@code inputs}, at most
     * {@code parallelLimit} at once (0: no limit). Afterwards each {@code outputMappings} list
     * {@code from} holds the runs' {@code to} values in item order.
     */
    public NodeBuilder asyncBegin(TaskExecutor executor, VariableMapping itemMapping, String[] inputs,
            VariableMapping[] outputMappings, int parallelLimit) {
        // The item mapping is what makes AsyncSpec a batch (isBatch), so without this check the
        // spec would be read as a chain branch.
        if (itemMapping == null) {
            throw new IllegalArgumentException("item mapping is null");
        }
        // A parallelLimit of 0 or less leaves the number of concurrent runs unbounded.
        return pattern(NodeImpl.ASYNC_BEGIN, new AsyncSpec(executor, itemMapping, inputs, outputMappings, parallelLimit));
    }

    /** Marks the last node of an asynchronous branch. */
    public NodeBuilder asyncEnd() {
        return pattern(NodeImpl.ASYNC_END, Boolean.TRUE);
    }

    /** Marks an entry node of its block. */
    public NodeBuilder asStart() {
        return pattern(NodeImpl.START, Boolean.TRUE);
    }

    /** Marks an exit node of its block (informative). */
    public NodeBuilder asEnd() {
        return pattern(NodeImpl.END, Boolean.TRUE);
    }

    /**
     * Every marker is a put into the node's pattern map, so marking twice keeps only the last
     * value, and no marker can be removed here.
     */
    private NodeBuilder pattern(String name, Object value) {
        flowBuilder.ensureOpen();
        node.setPattern(name, value);
        return this;
    }
}
