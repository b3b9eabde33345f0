/*
 * Attribute access shared by Node, which NodeImpl backs with a synchronized map.
 */
package kd.ai.gai.flow.flow.core;

/**
 * What a plugin sees when it is compiled: the node it belongs to. Attributes set here are the
 * node's attributes.
 */
public interface VariableScope {

    void setAttribute(String name, Object value);

    Object getAttribute(String name);
}
