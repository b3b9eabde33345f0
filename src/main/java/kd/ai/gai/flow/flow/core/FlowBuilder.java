/*
 * Collects nodes, variables, inputs, outputs and transitions into a Flow created up front, then
 * seals it with end(). Root-level calls are forwarded to a NodeBuilder for the root node, and
 * every NodeBuilder registers here, so each node is indexed both in the Flow and in the builder
 * map. end() checks the input and output names and compiles applications, callbacks and conditions
 * only after all nodes exist. After that, every building step guarded by ensureOpen throws
 * IllegalStateException.
 */
package kd.ai.gai.flow.flow.core;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.ai.gai.flow.dt.DataType;
import kd.ai.gai.flow.flow.core.i.model.NodeImpl;
import kd.ai.gai.flow.flow.core.i.model.VariableImpl;
import kd.ai.gai.flow.flow.core.plugin.Application;
import kd.ai.gai.flow.flow.core.plugin.Callback;

/**
 * Builds a Flow: declare flow variables and which are inputs and outputs, add nodes (nested
 * through NodeBuilder), then transitions between sibling nodes, then {@link #end()}.
 * <p>
 * A block starts at its children marked asStart, or else at the children no sibling transition
 * leads to, and is finished when no child is left to run.
 */
public final class FlowBuilder implements BlockBuilder {

    private final Flow flow;
    private final NodeBuilder rootBuilder;
    /**
     * Builders of all nodes by id, root included, so getNode reaches nested nodes without walking
     * the tree.
     */
    private final Map<String, NodeBuilder> builders = new LinkedHashMap<>();
    /**
     * Keyed by transition id so a duplicate id is rejected anywhere in the flow, not only within
     * one block.
     */
    private final Map<String, Transition> transitions = new LinkedHashMap<>();
    /**
     * Set only by end() and read by ensureOpen.
     */
    private boolean ended;

    FlowBuilder(String id, String name) {
        if (id == null) {
            throw new IllegalArgumentException("flow id is null");
        }
        this.flow = new Flow(id, name);
        this.rootBuilder = new NodeBuilder(this, flow.getRoot());
        builders.put(id, rootBuilder);
    }

    @Override
    public VariableImpl variable(String id, String name, String description, DataType type) {
        return rootBuilder.variable(id, name, description, type);
    }

    @Override
    public VariableImpl variable(String id, String name, String description, DataType type, Object initValue) {
        return rootBuilder.variable(id, name, description, type, initValue);
    }

    /** Marks a flow variable (by name) as input; FlowRuntime.execute binds its arguments in this order. */
    public FlowBuilder addInput(String name) {
        // Only the name is recorded now; end() checks that a flow variable of that name exists, so
        // an input may be named before its variable is declared.
        ensureOpen();
        flow.inputs().add(name);
        return this;
    }

    /** Marks a flow variable (by name) as output; FlowRuntime.getOutput lists them in this order. */
    public FlowBuilder addOutput(String name) {
        ensureOpen();
        flow.outputs().add(name);
        return this;
    }

    @Override
    public NodeBuilder node(String id, String name) {
        return rootBuilder.node(id, name);
    }

    /**
     * Adds a transition between two sibling nodes given by id, at any depth.
     *
     * @throws IllegalArgumentException for an unknown node, a duplicate id or nodes in different
     *         blocks
     */
    public TransitionBuilder transition(String id, String name, String fromNodeId, String toNodeId, Transition.Type type) {
        ensureOpen();
        // Both ends are looked up in the flat node index, so nodes at any depth can be joined by
        // id alone.
        NodeImpl from = flow.getNode(fromNodeId);
        NodeImpl to = flow.getNode(toNodeId);
        if (from == null || to == null) {
            throw new IllegalArgumentException("transition " + id + " refers to unknown node "
                    + (from == null ? fromNodeId : toNodeId));
        }
        // Siblings share the same parent object. A transition touching the root fails because the
        // root has no parent, and a child of block B cannot lead to a top-level node.
        if (from.getParent() == null || from.getParent() != to.getParent()) {
            throw new IllegalArgumentException("transition " + id + " joins nodes of different blocks: "
                    + fromNodeId + " -> " + toNodeId);
        }
        if (transitions.containsKey(id)) {
            throw new IllegalArgumentException("duplicate transition id: " + id);
        }
        // All checks pass before anything changes, so a rejected transition leaves the flow and
        // the builder as they were.
        Transition transition = new Transition(id, name, from, to, type);
        transitions.put(id, transition);
        from.addOutgoing(transition);
        to.addIncoming(transition);
        flow.addTransition(transition);
        // The returned TransitionBuilder lets the caller set further properties on this same
        // transition object.
        return new TransitionBuilder(this, transition);
    }

    /** The builder of a node at any depth, or null. */
    public NodeBuilder getNode(String id) {
        return builders.get(id);
    }

    /** The builder of the root block. */
    public NodeBuilder getRootBuilder() {
        return rootBuilder;
    }

    /**
     * Finishes the flow: checks inputs and outputs, then compiles every node's application and
     * callback and every transition's condition with the node they belong to.
     */
    public Flow end() {
        // A second end() call throws here, so applications, callbacks and conditions are compiled
        // only once.
        ensureOpen();
        for (String name : flow.inputs()) {
            requireFlowVariable(name, "input");
        }
        for (String name : flow.outputs()) {
            requireFlowVariable(name, "output");
        }
        // Nodes come in insertion order, root first. Each compile receives the node that its
        // application or callback belongs to.
        for (NodeImpl node : flow.getNodes()) {
            Application application = node.getApplication();
            if (application != null) {
                application.compile(node);
            }
            Callback callback = node.getCallback();
            if (callback != null) {
                callback.compile(node);
            }
        }
        for (Transition transition : flow.getTransitions()) {
            if (transition.getCondition() != null) {
                // A condition is compiled against its source node, the node whose completion it is
                // evaluated after.
                transition.getCondition().compile(transition.getFrom());
            }
        }
        // Set only after every check and compile has succeeded; if one throws, the builder stays
        // open.
        ended = true;
        return flow;
    }

    /**
     * Flow.addNode throws on a duplicate id before the builder map is touched, so the two indexes
     * stay in step.
     */
    void register(NodeBuilder builder) {
        flow.addNode(builder.getNode());
        builders.put(builder.getId(), builder);
    }

    void registerVariable(VariableImpl variable) {
        flow.registerVariable(variable);
    }

    void ensureOpen() {
        if (ended) {
            throw new IllegalStateException("flow " + flow.getId() + " is already built");
        }
    }

    /**
     * Looks on the root only, so a variable declared in an inner block does not count as a flow
     * variable.
     */
    private void requireFlowVariable(String name, String role) {
        if (flow.getRoot().getVariable(name) == null) {
            throw new IllegalStateException(role + " " + name + " is not a flow variable");
        }
    }
}
