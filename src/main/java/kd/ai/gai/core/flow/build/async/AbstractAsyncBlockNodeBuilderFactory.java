/*
 * Computes async dependencies for container nodes, whose inner actions point back to them through
 * getBlockNodeId. The container's inputs are its own references, minus those satisfied inside the
 * block, plus every reference its direct children make to nodes outside the block. A branch that
 * holds the container therefore lists every outside variable its body reads.
 */
package kd.ai.gai.core.flow.build.async;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.flow.build.NodeBuilderFactory;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.flow.flow.core.BlockBuilder;
import kd.ai.gai.flow.flow.core.NodeBuilder;

public abstract class AbstractAsyncBlockNodeBuilderFactory extends AbstractAsyncNodeBuilderFactory {
    @Override
    public Map<String, DependencyVariable> getAsyncInputVariableIds(Flow gaiFlow, Action action) {
        Map<String, DependencyVariable> asyncInputVariableIds = super.getAsyncInputVariableIds(gaiFlow, action);
        // 移除内部节点的依赖
        Iterator<Map.Entry<String, DependencyVariable>> iterator = asyncInputVariableIds.entrySet().iterator();
        while (iterator.hasNext()){
            Map.Entry<String, DependencyVariable> entry = iterator.next();
            // The entry is dropped when the referenced node is the container itself or an action
            // whose block node id is the container, e.g. container 5 referencing inner node 7
            // whose block node id is 5.
            int refNodeId = entry.getValue().getNodeId();
            // 判断当前引用的节点id是否是循环体内部的节点，或者是自己本身
            if (refNodeId == action.getId() || gaiFlow.findActionById(refNodeId).getBlockNodeId() == action.getId()) {
                iterator.remove();
            }
        }

        // 子也要加上依赖
        List<Action> gaiFlowActions = gaiFlow.getActions();
        // Only actions whose block node id equals this container are taken; each child's ids come
        // from its own factory, so a child whose factory is also of this kind brings in its own
        // body's outside references.
        List<Action> batchChildNodes = gaiFlowActions.stream().filter(ac -> ac.getBlockNodeId() == action.getId()).collect(Collectors.toList());
        batchChildNodes.forEach(childAction -> {
            Map<String, DependencyVariable> childAsyncInputVariableIds = NodeBuilderFactory.getNodeBuilderFactory(childAction).getAsyncInputVariableIds(gaiFlow,childAction);
            for (Map.Entry<String, DependencyVariable> entry : childAsyncInputVariableIds.entrySet()) {
                String variableId = entry.getKey();
                int refNodeId = entry.getValue().getNodeId();
                // Inverse of the test above: child references to the container or to its other
                // inner nodes are left out.
                if (refNodeId != action.getId() && gaiFlow.findActionById(refNodeId).getBlockNodeId() != action.getId()) {
                    // putIfAbsent 防止父类覆盖
                    asyncInputVariableIds.putIfAbsent(variableId, entry.getValue());
                }
            }
        });
        return asyncInputVariableIds;
    }

    public abstract NodeBuilder buildNode(BlockBuilder parent, Context context, Flow gaiFlow, Action action);

    public abstract List<ParamDefinition> getParentScopeDefinitions(Action action);

    public abstract List<ParamDefinition> getCurrentScopeDefinitions(Action action);
}
