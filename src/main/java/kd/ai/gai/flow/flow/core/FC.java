/*
 * Hands out one shared factory, and each newInstance call on it makes a fresh FlowBuilder. The
 * private constructor keeps FACTORY the only instance.
 */
package kd.ai.gai.flow.flow.core;

/**
 * Entry point for building flows: {@code FC.getFactory().newInstance(id, name)} gives a
 * FlowBuilder.
 */
public final class FC {

    private static final FC FACTORY = new FC();

    private FC() {
    }

    public static FC getFactory() {
        return FACTORY;
    }

    public FlowBuilder newInstance(String id, String name) {
        return new FlowBuilder(id, name);
    }
}
