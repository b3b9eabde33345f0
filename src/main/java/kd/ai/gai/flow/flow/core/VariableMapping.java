/*
 * Immutable pair of variable names for batch branches; neither name is checked.
 */
package kd.ai.gai.flow.flow.core;

/**
 * Pairs a list variable with an item variable for batch branches (NodeBuilder.asyncBegin with a
 * mapping): as input, branch i gets item i of the list {@code from} in its variable {@code to}; as
 * output, the value of {@code to} in branch i becomes item i of the list {@code from}.
 */
public final class VariableMapping {

    private final String from;
    private final String to;

    public VariableMapping(String from, String to) {
        this.from = from;
        this.to = to;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    @Override
    public String toString() {
        // Example: new VariableMapping("items", "item") prints as "items->item".
        return from + "->" + to;
    }
}
