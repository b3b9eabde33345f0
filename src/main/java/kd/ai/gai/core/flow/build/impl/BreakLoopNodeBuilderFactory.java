/*
 * Builds a loop-break node as the basic node does, but adds the enclosing loop block's
 * loopBreakFlag variable to both the async input and async output variable maps.
 */
package kd.ai.gai.core.flow.build.impl;

import java.util.Map;

import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.flow.build.VariableBuilderFactory;
import kd.ai.gai.core.flow.build.async.DependencyVariable;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;

public class BreakLoopNodeBuilderFactory extends BasicNodeBuilderFactory {

    @Override
    public Map<String, DependencyVariable> getAsyncInputVariableIds(Flow gaiFlow, Action action) {
        Map<String, DependencyVariable> variableIds = super.getAsyncInputVariableIds(gaiFlow, action);
        // The id is built from the block node id, the name loopBreakFlag and the INPUT direction.
        // putIfAbsent keeps any entry the superclass already listed under that id.
        String variableId = VariableBuilderFactory.getVariableId(action.getBlockNodeId(), "loopBreakFlag", ParamDirection.INPUT);
        variableIds.putIfAbsent(variableId, new DependencyVariable(variableId, action.getBlockNodeId(), "loopBreakFlag"));
        return variableIds;
    }

    @Override
    public Map<String, DependencyVariable> getAsyncOutputVariableIds(Flow gaiFlow, Action action) {
        Map<String, DependencyVariable> variableIds =  super.getAsyncOutputVariableIds(gaiFlow, action);
        // The output side uses the same id, still with INPUT direction, so both maps name one
        // variable.
        String variableId = VariableBuilderFactory.getVariableId(action.getBlockNodeId(), "loopBreakFlag", ParamDirection.INPUT);
        variableIds.putIfAbsent(variableId, new DependencyVariable(variableId, action.getBlockNodeId(), "loopBreakFlag"));
        return variableIds;
    }
}
