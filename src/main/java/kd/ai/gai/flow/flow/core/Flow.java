/*
 * Holds a built flow definition. Nodes of every depth are indexed by id in one flat map, while the
 * tree itself lives in each node's parent and children. Transitions are kept here and on both of
 * their end nodes, and variable ids and names are indexed for canonicalVariableName. FlowBuilder
 * fills everything through the package-private methods at the end. The public getters give
 * unmodifiable views of nodes and transitions, and each run is a FlowRuntimeImpl created against
 * this shared definition.
 */
package kd.ai.gai.flow.flow.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.ai.gai.flow.flow.core.i.model.NodeImpl;
import kd.ai.gai.flow.flow.core.i.model.VariableImpl;
import kd.ai.gai.flow.flow.core.i.runtime.FlowRuntimeImpl;

/**
 * An executable flow definition: a tree of nodes under a root node (the flow itself as a block),
 * the transitions between sibling nodes, the flow variables (declared on the root) and which of
 * them are inputs and outputs. Made by FlowBuilder; one flow can run many runtimes at once.
 */
public final class Flow {

    private final String id;
    private final String name;
    private final NodeImpl root;
    /**
     * Every node at any depth by id, in insertion order, with the root first under the flow id, so
     * no child node can reuse the flow's id.
     */
    private final Map<String, NodeImpl> nodes = new LinkedHashMap<>();
    private final List<Transition> transitions = new ArrayList<>();
    /**
     * Filled by registerVariable and read only by canonicalVariableName; a later variable with the
     * same id replaces the earlier mapping.
     */
    private final Map<String, String> variableNamesById = new HashMap<>();
    private final Set<String> variableNames = new HashSet<>();
    private final List<String> inputs = new ArrayList<>();
    private final List<String> outputs = new ArrayList<>();
    /**
     * Wrapped in a synchronized map because one flow serves many runtimes at once; insertion order
     * is kept.
     */
    private final Map<String, Object> attributes = Collections.synchronizedMap(new LinkedHashMap<>());

    Flow(String id, String name) {
        this.id = id;
        this.name = name;
        // The root takes the flow's own id and name and has no parent. FlowBuilder relies on that
        // null parent to reject transitions at the root.
        this.root = new NodeImpl(id, name, this, null);
        nodes.put(id, root);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** The root node: the flow as a block holding the top-level nodes. */
    public NodeImpl getRoot() {
        return root;
    }

    public NodeImpl getNode(String nodeId) {
        return nodes.get(nodeId);
    }

    public Collection<NodeImpl> getNodes() {
        // A read-only live view, so nodes added later during building show up in it too.
        return Collections.unmodifiableCollection(nodes.values());
    }

    public List<Transition> getTransitions() {
        return Collections.unmodifiableList(transitions);
    }

    /** The flow variables, by name. */
    public Map<String, VariableImpl> getVariables() {
        return root.getVariables();
    }

    /**
     * Variables come in the order addInput was called. A name with no root variable is skipped
     * here, though end() has already rejected such names.
     */
    public List<VariableImpl> getInputVariables() {
        return variablesNamed(inputs);
    }

    public List<VariableImpl> getOutputVariables() {
        return variablesNamed(outputs);
    }

    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    /** A new runtime with a generated id. */
    public FlowRuntime newInstance() {
        // Each call makes an independent runtime with a random UUID as its id.
        return newInstance(UUID.randomUUID().toString());
    }

    public FlowRuntime newInstance(String runtimeId) {
        return new FlowRuntimeImpl(this, runtimeId);
    }

    /** A runtime of this flow in the state captured by FlowRuntime.toJson. */
    public FlowRuntime fromJson(Map<?, ?> runtimeDoc) {
        return FlowRuntimeImpl.fromJson(this, runtimeDoc);
    }

    /**
     * The name a variable is stored under: the name itself, or the name of the variable declared
     * with this id; a name nobody declared is kept as it is.
     */
    public String canonicalVariableName(String nameOrId) {
        // Names are checked before ids. If variable v1 is named amount, both "amount" and "v1"
        // give amount, and an undeclared "total" comes back as total. A name that equals another
        // variable's id still maps to itself.
        if (nameOrId == null || variableNames.contains(nameOrId)) {
            return nameOrId;
        }
        return variableNamesById.getOrDefault(nameOrId, nameOrId);
    }

    /** A text picture of the flow: the node tree with patterns, variables and transitions. */
    public String dumpDiagram() {
        StringBuilder out = new StringBuilder();
        out.append("flow ").append(id).append(" \"").append(name).append("\"\n");
        out.append("  inputs ").append(inputs).append(", outputs ").append(outputs).append('\n');
        dumpNode(root, 1, out);
        return out.toString();
    }

    private void dumpNode(NodeImpl node, int depth, StringBuilder out) {
        // Two spaces per depth level; the variable and transition lines get four more so they sit
        // under their node.
        String indent = String.join("", Collections.nCopies(depth, "  "));
        out.append(indent).append(node == root ? "[root] " : "- ").append(node.getId()).append(" \"")
                .append(node.getTitle()).append('"');
        if (!node.getPatterns().isEmpty()) {
            out.append(' ').append(node.getPatterns().keySet());
        }
        if (node.getApplication() != null) {
            out.append(" app=").append(node.getApplication().getClass().getSimpleName());
        }
        out.append('\n');
        if (!node.getVariables().isEmpty()) {
            out.append(indent).append("    vars ").append(node.getVariables().values()).append('\n');
        }
        // Outgoing transitions are printed under their source node, with the condition's class
        // name when there is one. The node's children are visited depth-first after that.
        for (Transition t : node.getOutgoing()) {
            out.append(indent).append("    -> ").append(t.getTo().getId());
            if (t.getCondition() != null) {
                out.append(" if ").append(t.getCondition().getClass().getSimpleName());
            }
            out.append(" (").append(t.getId()).append(")\n");
        }
        for (NodeImpl child : node.getChildren()) {
            dumpNode(child, depth + 1, out);
        }
    }

    private List<VariableImpl> variablesNamed(List<String> names) {
        List<VariableImpl> result = new ArrayList<>(names.size());
        for (String varName : names) {
            // Inputs and outputs are looked up on the root only, so they must be flow variables,
            // not variables of an inner block.
            VariableImpl variable = root.getVariable(varName);
            if (variable != null) {
                result.add(variable);
            }
        }
        return result;
    }

    // ---- building ----

    void addNode(NodeImpl node) {
        // putIfAbsent keeps the first node and the exception stops the build, so node ids stay
        // unique across all depths.
        if (nodes.putIfAbsent(node.getId(), node) != null) {
            throw new IllegalArgumentException("duplicate node id: " + node.getId());
        }
    }

    void addTransition(Transition transition) {
        transitions.add(transition);
    }

    void registerVariable(VariableImpl variable) {
        variableNamesById.put(variable.getId(), variable.getName());
        variableNames.add(variable.getName());
    }

    /**
     * Returns the live list so FlowBuilder can append to it; public callers reach the variables
     * only through getInputVariables.
     */
    List<String> inputs() {
        return inputs;
    }

    List<String> outputs() {
        return outputs;
    }

    @Override
    public String toString() {
        return "Flow(" + id + ", " + name + ")";
    }
}
