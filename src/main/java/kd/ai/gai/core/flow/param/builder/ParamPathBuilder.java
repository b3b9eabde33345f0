/*
 * Collects path segments in call order on top of a fixed node id and parameter name. It then
 * either freezes them into a NodeParamPath or renders them as reference text through
 * ParamPathHelper. The static helpers go the other way, or render a path with no segments.
 */
package kd.ai.gai.core.flow.param.builder;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.flow.param.define.NodeParamPath;
import kd.ai.gai.core.flow.param.helper.ParamPathHelper;

/**
 * Fluent construction of parameter reference paths, for example
 * {@code ParamPathBuilder.from("12", "orders").index(0).property("amount").build()} for
 * "12.orders[0].amount". Segments follow ParamPathHelper: a property name, an index ("0"), all
 * items ("*") or a property of all items ("*.name").
 */
public class ParamPathBuilder {

    private final String nodeId;
    private final String paramName;
    /**
     * Grows with each segment call and is never cleared. One builder can therefore build several
     * times, each result holding every segment added so far.
     */
    private final List<String> segments = new ArrayList<>();

    private ParamPathBuilder(String nodeId, String paramName) {
        this.nodeId = nodeId;
        this.paramName = paramName;
    }

    /** A path to the parameter paramName of node nodeId. */
    public static ParamPathBuilder from(String nodeId, String paramName) {
        return new ParamPathBuilder(nodeId, paramName);
    }

    /** The reference text of a whole parameter, e.g. "12.output". */
    public static String createReferenceString(String nodeId, String paramName) {
        // Null segments make the text just the node id and the parameter name.
        return ParamPathHelper.generateFullPath(nodeId, paramName, null);
    }

    /** Reads reference text such as "12.orders[*].amount" back into a path. */
    public static NodeParamPath parseReferenceString(String referenceString) {
        return ParamPathHelper.parseFullPath(referenceString);
    }

    public ParamPathBuilder property(String name) {
        segments.add(name);
        return this;
    }

    public ParamPathBuilder index(int index) {
        // A negative index fails at once instead of being rendered into the path text.
        if (index < 0) {
            throw new IllegalArgumentException("index " + index + " < 0");
        }
        segments.add(String.valueOf(index));
        return this;
    }

    /** Every item of the array reached so far. */
    public ParamPathBuilder allItems() {
        segments.add("*");
        return this;
    }

    /** The property name of every item of the array reached so far. */
    public ParamPathBuilder allItemsProperty(String name) {
        segments.add("*." + name);
        return this;
    }

    public NodeParamPath build() {
        // Copying the list keeps later segment calls from changing a path that was already built.
        return new NodeParamPath(nodeId, paramName, new ArrayList<>(segments));
    }

    public String buildReferenceString() {
        return ParamPathHelper.generateFullPath(nodeId, paramName, segments);
    }
}
