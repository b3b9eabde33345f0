/*
 * Tells async dependency analysis what a set-variable node reads and writes. For each mapper, both
 * the source (out-param path) and the target (in-param path) are counted as inputs, and only the
 * target as an output. Example: a mapper from node 5's "a" to node 7's "b" gives two input
 * entries, for 5/"a" and 7/"b", and one output entry, for 7/"b".
 */
package kd.ai.gai.core.flow.build.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.SetVarMapper;
import kd.ai.gai.core.engine.flow.SetVariableAction;
import kd.ai.gai.core.flow.build.VariableBuilderFactory;
import kd.ai.gai.core.flow.build.async.DependencyVariable;
import kd.ai.gai.core.flow.param.define.NodeParamPath;

public class SetVariableNodeBuilderFactory extends BasicNodeBuilderFactory {

    @Override
    public Map<String, DependencyVariable> getAsyncInputVariableIds(Flow gaiFlow, Action action) {

        SetVariableAction setVariableAction = (SetVariableAction) action;

        List<SetVarMapper> setParamMap = setVariableAction.getSetParamMap();

        // Capacity is one per mapper, though each mapper may add two entries.
        Map<String, DependencyVariable> asyncInputVariableIds = new HashMap<>(setParamMap.size());

        for (SetVarMapper setVarMapper : setParamMap) {

            NodeParamPath outParamPath = setVarMapper.getOutParamPath();
            // Source variable: the value copied from.
            String outVariableId = VariableBuilderFactory.getVariableId(outParamPath.getNodeIdAtInt(), outParamPath.getOutputParamName(), VariableBuilderFactory.getDirection(setVariableAction, outParamPath.getNodeIdAtInt()));
            asyncInputVariableIds.put(outVariableId, new DependencyVariable(outVariableId, outParamPath.getNodeIdAtInt(), outParamPath.getOutputParamName()));


            NodeParamPath inParamPath = setVarMapper.getInParamPath();
            // The target is also listed as an input, so this node depends on the target variable
            // as well as the source.
            String inVariableId = VariableBuilderFactory.getVariableId(inParamPath.getNodeIdAtInt(), inParamPath.getOutputParamName(), VariableBuilderFactory.getDirection(setVariableAction, inParamPath.getNodeIdAtInt()));
            // Entries are keyed by variable id, so a variable used by several mappers, or as both
            // source and target, appears once.
            asyncInputVariableIds.put(inVariableId, new DependencyVariable(inVariableId, inParamPath.getNodeIdAtInt(), inParamPath.getOutputParamName()));

        }

        return asyncInputVariableIds;
    }


    @Override
    public Map<String, DependencyVariable> getAsyncOutputVariableIds(Flow gaiFlow, Action action) {


        SetVariableAction setVariableAction = (SetVariableAction) action;

        List<SetVarMapper> setParamMap = setVariableAction.getSetParamMap();


        Map<String, DependencyVariable> asyncOutputVariableIds = new HashMap<>(setParamMap.size());

        for (SetVarMapper setVarMapper : setParamMap) {

            //inParamPath 对应的变量作为输出参数
            NodeParamPath inParamPath = setVarMapper.getInParamPath();
            // Only the target is an output; its direction is judged relative to this action and
            // the target's node.
            String outVariableId = VariableBuilderFactory.getVariableId(inParamPath.getNodeIdAtInt(), inParamPath.getOutputParamName(), VariableBuilderFactory.getDirection(setVariableAction, inParamPath.getNodeIdAtInt()));
            // Mappers writing the same target collapse into one entry.
            asyncOutputVariableIds.put(outVariableId, new DependencyVariable(outVariableId, inParamPath.getNodeIdAtInt(), inParamPath.getOutputParamName()));
        }

        return asyncOutputVariableIds;
    }
}
