/*
 * Tells the async dependency analysis which variables a set-session-variable node writes and
 * reads. Each mapper's in-param path names the session variable written; that name is looked up
 * among the flow's session-group definitions and identified on the flow's start node. Each
 * mapper's out-param path names the node variable read. Both methods return an empty map when the
 * action has no mapper list.
 */
package kd.ai.gai.core.flow.build.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.SetSessionVarMapper;
import kd.ai.gai.core.engine.flow.SetSessionVariableAction;
import kd.ai.gai.core.flow.SessionVariableHelper;
import kd.ai.gai.core.flow.build.VariableBuilderFactory;
import kd.ai.gai.core.flow.build.async.DependencyVariable;
import kd.ai.gai.core.flow.param.define.NodeParamPath;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.bos.dataentity.utils.StringUtils;

public class SetSessionVariableNodeBuilderFactory extends BasicNodeBuilderFactory {


    @Override
    public Map<String, DependencyVariable> getAsyncOutputVariableIds(Flow gaiFlow, Action action) {
        // Session variables belong to the start node, so all output ids below are built with the
        // start id.
        List<ParamDefinition> paramBySessionGroup = SessionVariableHelper.getParamBySessionGroup(gaiFlow);
        SetSessionVariableAction setSessionVariableAction = (SetSessionVariableAction) action;
        int startId = gaiFlow.getStart().getId();

        List<SetSessionVarMapper> listSetParamMap = setSessionVariableAction.getSetParamMap();
        if (listSetParamMap != null) {
            // Sized for one entry per mapper; fewer remain when names are empty, unknown or
            // repeat.
            Map<String, DependencyVariable> asyncOutputVariableIds = new HashMap<>(listSetParamMap.size());
            for (SetSessionVarMapper setSessionVarMapper : listSetParamMap) {
                String variableName = setSessionVarMapper.getInParamPath().getOutputParamName();
                if (StringUtils.isNotEmpty(variableName)) {
                    // Only the first definition with the written name counts; a name outside the
                    // session group adds no output.
                    Optional<ParamDefinition> first = paramBySessionGroup.stream().filter(p -> p.getName().equals(variableName)).findFirst();
                    if (first.isPresent()) {
                        ParamDefinition paramDefinition = first.get();
                        String outVariableId = VariableBuilderFactory.getVariableId(startId, paramDefinition.getName(), VariableBuilderFactory.getDirection(setSessionVariableAction, startId));
                        // Keyed by variable id, so two mappers writing the same session variable
                        // leave a single entry.
                        asyncOutputVariableIds.put(outVariableId, new DependencyVariable(outVariableId, startId, paramDefinition.getName()));
                    }
                }
            }
            return asyncOutputVariableIds;
        }
        return new HashMap<>(0);
    }

    @Override
    public Map<String, DependencyVariable> getAsyncInputVariableIds(Flow gaiFlow, Action action) {
        SetSessionVariableAction setSessionVariableAction = (SetSessionVariableAction) action;

        List<SetSessionVarMapper> listSetParamMap = setSessionVariableAction.getSetParamMap();
        if (listSetParamMap != null) {
            Map<String, DependencyVariable> asyncInputVariableIds = new HashMap<>(listSetParamMap.size());
            for (SetSessionVarMapper setSessionVarMapper : listSetParamMap) {
                NodeParamPath outParamPath = setSessionVarMapper.getOutParamPath();
                // A mapper without an out-param path reads no node variable and is skipped.
                if (outParamPath != null) {
                    // The source is the out-param path's node and output name, with direction
                    // judged relative to this action and that node.
                    String inVariableId = VariableBuilderFactory.getVariableId(outParamPath.getNodeIdAtInt(), outParamPath.getOutputParamName(), VariableBuilderFactory.getDirection(setSessionVariableAction, outParamPath.getNodeIdAtInt()));
                    asyncInputVariableIds.put(inVariableId, new DependencyVariable(inVariableId, outParamPath.getNodeIdAtInt(), outParamPath.getOutputParamName()));
                }
            }
            return asyncInputVariableIds;
        }
        return new HashMap<>(0);
    }

}
