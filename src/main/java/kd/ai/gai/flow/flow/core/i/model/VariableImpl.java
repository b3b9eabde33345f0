/*
 * Holds a variable's fixed description plus two mutable parts, its initial value and a
 * synchronized attribute map, both of which can be read across threads.
 */
package kd.ai.gai.flow.flow.core.i.model;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.ai.gai.flow.dt.DataType;
import kd.ai.gai.flow.flow.core.Variable;

/**
 * A declared variable with free attributes.
 */
public class VariableImpl implements Variable {

    private final String id;
    private final String name;
    private final String description;
    private final DataType type;
    private final NodeImpl owner;
    /**
     * Volatile and settable after construction. ExecutionImpl.initVariables reads it when an
     * execution starts, so a change affects only executions initialised afterwards.
     */
    private volatile Object initValue;
    private final Map<String, Object> attributes = Collections.synchronizedMap(new LinkedHashMap<>());

    public VariableImpl(String id, String name, String description, DataType type, Object initValue, NodeImpl owner) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.type = type;
        this.initValue = initValue;
        this.owner = owner;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public DataType getType() {
        return type;
    }

    @Override
    public Object getInitValue() {
        return initValue;
    }

    /**
     * Returns this so that setters can be chained, as with setAttribute.
     */
    public VariableImpl setInitValue(Object initValue) {
        this.initValue = initValue;
        return this;
    }

    /** The node that declares the variable (the flow's root node for flow variables). */
    public NodeImpl getOwner() {
        return owner;
    }

    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    public VariableImpl setAttribute(String name, Object value) {
        attributes.put(name, value);
        return this;
    }

    @Override
    public String toString() {
        // Example: id "v1", name "count" and type T print as "count(v1):T"; when the id equals the
        // name the id part is left out, giving "count:T".
        return name + (id.equals(name) ? "" : "(" + id + ")") + ":" + type;
    }
}
