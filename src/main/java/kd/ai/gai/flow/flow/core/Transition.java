/*
 * Immutable edge between two NodeImpl objects, apart from its condition, which only code in this
 * package, such as TransitionBuilder, sets.
 */
package kd.ai.gai.flow.flow.core;

import kd.ai.gai.flow.flow.core.i.model.NodeImpl;
import kd.ai.gai.flow.flow.core.plugin.Condition;

/**
 * A directed edge between two nodes of the same block, guarded by an optional condition.
 */
public final class Transition {

    public enum Type {
        NORMAL
    }

    private final String id;
    private final String name;
    private final NodeImpl from;
    private final NodeImpl to;
    private final Type type;
    /**
     * Null means unconditional; the edge is then taken by the gateway rules described on
     * NodeBuilder.
     */
    private Condition condition;

    Transition(String id, String name, NodeImpl from, NodeImpl to, Type type) {
        this.id = id;
        this.name = name;
        this.from = from;
        this.to = to;
        // A null type is stored as NORMAL, the only type there is, so getType never returns null.
        this.type = type == null ? Type.NORMAL : type;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public NodeImpl getFrom() {
        return from;
    }

    public NodeImpl getTo() {
        return to;
    }

    public Type getType() {
        return type;
    }

    public Condition getCondition() {
        return condition;
    }

    void setCondition(Condition condition) {
        this.condition = condition;
    }

    @Override
    public String toString() {
        // Example: "t1: a -> b" without a condition, "t1: a -> b [c]" with one, c being the
        // condition's own toString.
        return id + ": " + from.getId() + " -> " + to.getId() + (condition == null ? "" : " [" + condition + "]");
    }
}
