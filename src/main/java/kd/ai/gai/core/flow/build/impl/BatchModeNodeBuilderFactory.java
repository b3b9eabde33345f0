/*
 * Builds the inner node of a non-parallel batch action: it is the basic node with id
 * "<actionId>.innerNode", and the async step is skipped by returning the given node untouched.
 */
package kd.ai.gai.core.flow.build.impl;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.flow.flow.core.NodeBuilder;

public class BatchModeNodeBuilderFactory extends BasicNodeBuilderFactory {

    @Override
    protected String createNodeId(Action action) {
        return String.format("%s.%s", action.getId(), "innerNode");
    }

    @Override
    public NodeBuilder buildAsyncNode(NodeBuilder nodeBuilder, Context context, Flow gaiFlow, Action action) {
        // do nothing
        return nodeBuilder;
    }
}
