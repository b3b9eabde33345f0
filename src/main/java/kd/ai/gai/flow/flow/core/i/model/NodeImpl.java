/*
 * Holds one node of the flow model, with both its definition and its graph links. Builders fill it
 * through the building methods below, and readers get unmodifiable views of its children,
 * variables, patterns, listeners and transitions. Attributes are the only part kept in a
 * synchronized map, because they may still change after building. Variables are indexed twice, by
 * name and by id, so lookups accept either. reaches walks the outgoing transitions once and caches
 * the set of reachable sibling ids, and adding an outgoing transition drops that cache.
 */
package kd.ai.gai.flow.flow.core.i.model;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.ai.gai.flow.flow.core.Event;
import kd.ai.gai.flow.flow.core.Flow;
import kd.ai.gai.flow.flow.core.Node;
import kd.ai.gai.flow.flow.core.Transition;
import kd.ai.gai.flow.flow.core.plugin.Application;
import kd.ai.gai.flow.flow.core.plugin.Await;
import kd.ai.gai.flow.flow.core.plugin.Callback;
import kd.ai.gai.flow.flow.core.plugin.Listener;

/**
 * A node of a flow: its plugins, listeners, attributes, patterns, declared variables, child nodes
 * (a node with children is a block) and the transitions to and from its siblings. Built through
 * FlowBuilder and NodeBuilder, read-only afterwards except for attributes.
 */
public class NodeImpl implements Node {

    /** Pattern names; getPattern returns null for a pattern the node does not have. */
    public static final String ASYNC_BEGIN = "ASYNC_BEGIN";
    public static final String ASYNC_END = "ASYNC_END";
    public static final String AND_SPLIT = "AND_SPLIT";
    public static final String MULTI_CHOICE = "MULTI_CHOICE";
    public static final String SMART_MERGE = "SMART_MERGE";
    public static final String START = "START";
    public static final String END = "END";

    private final String id;
    private final String title;
    private final Flow flow;
    private final NodeImpl parent;
    private final List<NodeImpl> children = new ArrayList<>();
    /**
     * Keyed by name; variablesById holds the same objects keyed by id.
     */
    private final Map<String, VariableImpl> variables = new LinkedHashMap<>();
    private final Map<String, VariableImpl> variablesById = new LinkedHashMap<>();
    private final Map<String, Object> attributes = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, Object> patterns = new LinkedHashMap<>();
    /**
     * Listeners per event, kept in the order added; an event with none has no entry.
     */
    private final Map<Event, List<Listener>> listeners = new EnumMap<>(Event.class);
    private final List<Transition> outgoing = new ArrayList<>();
    private final List<Transition> incoming = new ArrayList<>();
    private Application application;
    private Callback callback;
    private Await await;
    /**
     * Cache for reaches. It is volatile so that a set built on one thread is seen whole by others,
     * and two threads racing both build the same set.
     */
    private volatile Set<String> reachable;

    public NodeImpl(String id, String title, Flow flow, NodeImpl parent) {
        this.id = id;
        this.title = title;
        this.flow = flow;
        this.parent = parent;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public Flow getFlow() {
        return flow;
    }

    @Override
    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    @Override
    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    /** The block this node is in; null for the flow's root node. */
    public NodeImpl getParent() {
        return parent;
    }

    public List<NodeImpl> getChildren() {
        // A live read-only view: children added later by addChild show through it.
        return Collections.unmodifiableList(children);
    }

    public boolean hasChildren() {
        return !children.isEmpty();
    }

    /** Variables declared on this node, by name. */
    public Map<String, VariableImpl> getVariables() {
        return Collections.unmodifiableMap(variables);
    }

    /** The variable declared on this node under the name or id, or null. */
    public VariableImpl getVariable(String nameOrId) {
        // The name lookup goes first, so if one variable's id equals another's name, the variable
        // with that name wins. Example: a variable with id "v1" and name "count" is found by
        // "count" and by "v1".
        VariableImpl variable = variables.get(nameOrId);
        return variable != null ? variable : variablesById.get(nameOrId);
    }

    public boolean declares(String nameOrId) {
        return getVariable(nameOrId) != null;
    }

    public Object getPattern(String name) {
        return patterns.get(name);
    }

    public Map<String, Object> getPatterns() {
        return Collections.unmodifiableMap(patterns);
    }

    public Application getApplication() {
        return application;
    }

    public Callback getCallback() {
        return callback;
    }

    public Await getAwait() {
        return await;
    }

    public List<Listener> getListeners(Event event) {
        List<Listener> list = listeners.get(event);
        // An event with no listeners yields an empty list, never null.
        return list == null ? Collections.emptyList() : Collections.unmodifiableList(list);
    }

    public List<Transition> getOutgoing() {
        return Collections.unmodifiableList(outgoing);
    }

    public List<Transition> getIncoming() {
        return Collections.unmodifiableList(incoming);
    }

    /** Whether a path of one or more transitions leads from this node to the sibling node. */
    public boolean reaches(String nodeId) {
        // Read once into a local, so a concurrent reset in addOutgoing cannot null it between the
        // check and the use.
        Set<String> set = reachable;
        if (set == null) {
            set = new HashSet<>();
            Deque<NodeImpl> todo = new ArrayDeque<>();
            todo.add(this);
            while (!todo.isEmpty()) {
                // Breadth-first walk over outgoing edges, with the set doubling as the visited
                // mark, so each node is expanded once and cycles end. This node is in the set only
                // if a cycle leads back to it. Example: with a->b and b->c, a.reaches("c") is true
                // and a.reaches("a") is false.
                for (Transition t : todo.poll().outgoing) {
                    if (set.add(t.getTo().getId())) {
                        todo.add(t.getTo());
                    }
                }
            }
            reachable = set;
        }
        return set.contains(nodeId);
    }

    // ---- building (FlowBuilder / NodeBuilder) ----

    public void addChild(NodeImpl child) {
        children.add(child);
    }

    public void declare(VariableImpl variable) {
        // Declaring a second variable with the same name or id replaces the earlier entry in that
        // map.
        variables.put(variable.getName(), variable);
        variablesById.put(variable.getId(), variable);
    }

    public void setPattern(String name, Object value) {
        // Overwrites any earlier value stored under the name.
        patterns.put(name, value);
    }

    public void addListener(Event event, Listener listener) {
        listeners.computeIfAbsent(event, k -> new ArrayList<>()).add(listener);
    }

    public void setBiz(Application application, Callback callback, Await await) {
        this.application = application;
        this.callback = callback;
        // All three are replaced together, so a null argument clears a plugin set earlier.
        this.await = await;
    }

    public void addOutgoing(Transition transition) {
        outgoing.add(transition);
        // A new edge can change reachability, so the cached set is dropped and rebuilt on the next
        // reaches call.
        reachable = null;
    }

    public void addIncoming(Transition transition) {
        // Reachability follows outgoing edges only, so incoming edges leave the cache alone.
        incoming.add(transition);
    }

    @Override
    public String toString() {
        return id + "(" + title + ")";
    }
}
