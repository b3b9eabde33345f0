/*
 * Marks nodes of a flow graph for parallel execution and computes the variables each async branch
 * reads and writes. buildAsyncNode adds an and-split or multi-choice for fan-out and a smart merge
 * for fan-in. It opens an async branch at a node whose predecessor fans out. Opening a branch
 * walks forward node by node, collecting input and output variable ids from each node's factory,
 * and records the branch's last node in AsyncBranchPath.ASYNC_END_NODE_MAP. That node is marked
 * asyncEnd only when it is itself built, so a branch's begin node must be built before its end
 * node.
 */
package kd.ai.gai.core.flow.build.async;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.BatchAction;
import kd.ai.gai.core.engine.flow.Condition;
import kd.ai.gai.core.engine.flow.ConditionAction;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.LoopAction;
import kd.ai.gai.core.engine.flow.Start;
import kd.ai.gai.core.engine.flow.Transfer;
import kd.ai.gai.core.flow.build.INodeBuilderFactory;
import kd.ai.gai.core.flow.build.NodeBuilderFactory;
import kd.ai.gai.core.flow.build.NodeVariableItem;
import kd.ai.gai.core.flow.build.VariableBuilderFactory;
import kd.ai.gai.core.flow.connector.server.GaiFlowTaskExecutor;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;
import kd.ai.gai.flow.connector.server.TaskExecutor;
import kd.ai.gai.flow.flow.core.BlockBuilder;
import kd.ai.gai.flow.flow.core.NodeBuilder;

/**
 * 异步节点构造器
 *
 */
public abstract class AbstractAsyncNodeBuilderFactory implements INodeBuilderFactory {

    /**
     * Split and merge markers depend only on transfer counts. Async begin is checked before async
     * end because the begin check stores the branch end in the cache that the end check reads, so
     * a one-node branch gets both asyncBegin and asyncEnd in one call.
     */
    @Override
    public NodeBuilder buildAsyncNode(NodeBuilder nodeBuilder, Context context, Flow gaiFlow, Action action) {

        // 获取所有的下级节点，如果大于1个则添加 And-Split 或 Multi-Choice
        List<Integer> transferOutList = action.getTransferOutList();
        // With two or more outgoing transfers, a condition on any one of them makes it a
        // multi-choice, and the loop stops at the first such transfer; only when none has a
        // condition is it an and-split.
        if (transferOutList != null && transferOutList.size() > 1) {
            boolean bHasCondition = false;
            for (Integer transferId : transferOutList) {
                if (gaiFlow.findTransferById(transferId).getCondition() != null) {
                    bHasCondition = true;
                    break;
                }
            }

            if (!bHasCondition) {
                nodeBuilder.andSplit();
            } else {
                nodeBuilder.multiChoice();
            }
        }

        List<Integer> transferInList = action.getTransferInList();
        // Two or more incoming transfers get a smart merge; zero or one get none.
        if (transferInList != null && transferInList.size() > 1) {
            nodeBuilder.smartMerge();
        }

        // 是否是异步开始节点
        if (isAsyncBeginNode(gaiFlow, action)) {
            // 获取异步分支
            AsyncBranchPath asyncBranchPath = getAsyncBranchPath(gaiFlow, action);
            // 添加用于异步任务的变量Id
            asyncBranchPath.getInputVariableIds().add("RuntimeTempParentLogId");
            // 将当前的连接的所有NodeId放入当前的节点中
            nodeBuilder.asyncBegin((TaskExecutor) GaiFlowTaskExecutor.INSTANCE.get(), asyncBranchPath.getInputVariableIds().toArray(new String[0]),asyncBranchPath.getOutputVariableIds().toArray(new String[0]) );
        }
        // 开始节点可能也是结束节点

        // 是否是异步结束节点
        if (isAsyncEndNode(gaiFlow, action)) {
            // Marked only if this node's id was recorded as the end of a branch opened earlier for
            // the same flow id; the lookup consumes the id, so a later build of the same node is
            // not marked unless another branch records it again.
            nodeBuilder.asyncEnd();
        }

        return nodeBuilder;
    }

    // 从缓存中删除，避免数据越来越多
    private boolean isAsyncEndNode(Flow gaiFlow, Action action) {
        // Gets the flow's end-node set, creating an empty one if absent, and returns whether the
        // action id was in it; a single remove both tests for the id and deletes it.
        return AsyncBranchPath.ASYNC_END_NODE_MAP.computeIfAbsent(gaiFlow.getId(), k -> new HashSet<>()).remove(action.getId());
    }


    private boolean isAsyncEndNode(Flow gaiFlow, Action asyncBeginNode, Action action) {
        // 以下情况为结束节点：
        // 1. 当前节点的下级不是恰好一个，或下级节点不存在
        // 2. 下级节点的入度大于1
        // 3. 下级节点是条件节点

        if (action.getTransferOutList() != null &&
            action.getTransferOutList().size() == 1) {
            Action nextAction = getNextAction(gaiFlow, action);
            if (nextAction == null) {
                return true;
            }
            // E.g. A -> B where B also has an incoming transfer from C: the walk stops at A,
            // because B is a merge point that cannot be part of A's branch.
            if (nextAction.getTransferInList() != null
                && nextAction.getTransferInList().size() > 1) {
                return true;
            }

            return nextAction instanceof ConditionAction;
        }

        return true;
    }

    /**
     * A branch begins at a non-condition node with exactly one incoming transfer whose predecessor
     * has two or more outgoing transfers; e.g. A -> B and A -> C make both B and C begin nodes. A
     * node whose predecessor, looked up past condition nodes, is itself a merge point never begins
     * one.
     */
    private boolean isAsyncBeginNode(Flow gaiFlow, Action action) {
        if (action instanceof ConditionAction) {
            return false;
        }

        // A null incoming list or more than one entry rules the node out; an empty list is left to
        // the predecessor lookup below.
        if (action.getTransferInList() == null || action.getTransferInList().size() > 1) {
            return false;
        }
        if (isPreActionMutiInput(gaiFlow, action)) {
            return false;
        }
        Action preAction = getPreAction(gaiFlow, action);
        if (preAction == null) {
            return false;
        }
        if (preAction.getTransferOutList() != null && preAction.getTransferOutList().size() > 1) {
            return true;
        }
        return false;
    }

    /**
     * Uses only the first incoming transfer and ignores any others; returns null when
     * firstInTransfer finds none.
     */
    private Action getPreAction(Flow gaiFlow, Action action) {
        Transfer transfer = gaiFlow.firstInTransfer(action);
        if (transfer == null) {
            return null;
        }
        return gaiFlow.findActionById(transfer.getFromNodeId());
    }

    /**
     * Uses only the first outgoing transfer; findNextBranchNode calls this only after
     * isAsyncEndNode has confirmed there is exactly one.
     */
    private Action getNextAction(Flow gaiFlow, Action action) {
        Transfer transfer = gaiFlow.firstOutTransfer(action);
        if (transfer == null) {
            return null;
        }
        return gaiFlow.findActionById(transfer.getToNodeId());
    }

    /**
     * Collection order: the enclosing block's index variable, then the start node's system and
     * session outputs, then the nodes of the branch from this action forward. The last node
     * collected is stored as the branch end in the shared per-flow cache, where buildAsyncNode
     * later finds it.
     */
    private AsyncBranchPath getAsyncBranchPath(Flow gaiFlow, Action action) {
        AsyncBranchPath asyncBranchPath = new AsyncBranchPath();
        // 获取当前循环节点和批量节点内部的索引
        tryFillIndexVariable(gaiFlow, action, asyncBranchPath);
        // 添加全局上下文入参
        addSystemVariables(gaiFlow, asyncBranchPath);
        // 添加会话上下文入参
        addSessionVariables(gaiFlow, asyncBranchPath);
        findNextBranchNode(gaiFlow, action, asyncBranchPath);
        // 将异步分支的结束节点放到缓存中
        AsyncBranchPath.ASYNC_END_NODE_MAP.computeIfAbsent(gaiFlow.getId(), k -> new HashSet<>()).add(asyncBranchPath.getEndNode().getId());
        return asyncBranchPath;
    }

    /**
     * Every start-node parameter in the "system" group becomes a branch input, keyed by the start
     * node's id with OUTPUT direction, whether or not any node in the branch references it.
     */
    private void addSystemVariables(Flow gaiFlow, AsyncBranchPath asyncBranchPath) {
        Start startAction = gaiFlow.getStart();
        List<ParamDefinition> systemParamDefList = startAction.getParamByGroup("system");
        for (ParamDefinition paramDef : systemParamDefList) {
            asyncBranchPath.getInputVariableIds().add(
                VariableBuilderFactory.getVariableId(startAction.getId(),paramDef.getName(),
                    ParamDirection.OUTPUT));
        }
    }

    /**
     * Same as addSystemVariables, for the "session" group.
     */
    private void addSessionVariables(Flow gaiFlow, AsyncBranchPath asyncBranchPath) {
        Start startAction = gaiFlow.getStart();
        List<ParamDefinition> sessionParamDefList = startAction.getParamByGroup("session");
        for (ParamDefinition paramDef : sessionParamDefList) {
            asyncBranchPath.getInputVariableIds().add(
                VariableBuilderFactory.getVariableId(startAction.getId(),paramDef.getName(),
                    ParamDirection.OUTPUT));
        }
    }

    /**
     * 判断是否再循环/批量节点内部，是则添加对应的父级节点的索引的依赖
     * @param gaiFlow 流程
     * @param action 节点
     * @param asyncBranchPath 分支
     */
    private static void tryFillIndexVariable(Flow gaiFlow, Action action, AsyncBranchPath asyncBranchPath) {
        // 判断当前是否再 Loop 或 批量 的内部
        if (action.isBlockInnerNode()) {
            // Only the direct enclosing block is examined; a LoopAction parent contributes
            // "loopIndex" and a BatchAction parent contributes "BatchIndex", each with INPUT
            // direction on the parent's id.
            Action parentAction = gaiFlow.findActionById(action.getBlockNodeId());
            String indexParamName = null;
            if (parentAction instanceof LoopAction) {
                indexParamName = "loopIndex";
            }
            if (parentAction instanceof BatchAction) {
                indexParamName = "BatchIndex";
            }
            // 添加 DependencyVariable
            String variableId = VariableBuilderFactory.getVariableId(parentAction.getId(), indexParamName, ParamDirection.INPUT);
            asyncBranchPath.getInputVariableIds().add(variableId);
        }
    }

    /**
     * Recursive walk: each visited action is appended, its factory's input and output ids are
     * merged into the path's sets, and the walk moves to the single successor until isAsyncEndNode
     * stops it, so recursion depth equals branch length. The sets are unions, so a variable
     * written by one branch node and read by a later one appears in both.
     */
    private void findNextBranchNode(Flow gaiFlow, Action action, AsyncBranchPath asyncBranchPath) {
        asyncBranchPath.getActions().add(action);
        IAsyncNodeBuilderFactory factory = NodeBuilderFactory.getNodeBuilderFactory(action);
        asyncBranchPath.getInputVariableIds().addAll(factory.getAsyncInputVariableIds(gaiFlow, action).keySet());
        asyncBranchPath.getOutputVariableIds().addAll(factory.getAsyncOutputVariableIds(gaiFlow, action).keySet());

        if (!isAsyncEndNode(gaiFlow, asyncBranchPath.getBeginNode(), action)) {
            // 不是异步结束，找到当前的下级节点
            Action nextAction = getNextAction(gaiFlow, action);
            findNextBranchNode(gaiFlow, nextAction, asyncBranchPath);
        }
    }


    /**
     * 添加迁移引用的变量 包含 {@link Condition}
     * @param gaiFlow 流程
     * @param action 节点
     * @param dependencyVariableMap 依赖
     */
    private void addTransferRefrenceVariables(Flow gaiFlow, Action action, Map<String, DependencyVariable> dependencyVariableMap) {
        // Only incoming transfers that carry a condition add anything. For each condition row the
        // left parameter is always a dependency, and the right one only when its value type is
        // PARAM, since a static value refers to no node. Directions come from getDirection
        // relative to this action, and putIfAbsent keeps the first entry for a repeated id.
        List<Integer> inTransferList = action.getTransferInList();

        for (Integer transferId : inTransferList) {
            Transfer transfer = gaiFlow.findTransferById(transferId);
            if (transfer.getCondition() != null) {
                Condition condition = transfer.getCondition();
                List<Condition.Row> conditionRows = condition.getConditionRows();
                // 遍历所有条件行，添加参考的变量
                for (Condition.Row row : conditionRows) {
                    int leftRefNodeId = row.getLeftParamPath().getNodeIdAtInt();
                    String leftParamName = row.getLeftParamPath().getOutputParamName();
                    String leftVariableId = VariableBuilderFactory.getVariableId(
                            leftRefNodeId,
                            leftParamName,
                            VariableBuilderFactory.getDirection(action, leftRefNodeId)
                    );
                    dependencyVariableMap.putIfAbsent(leftVariableId, new DependencyVariable(leftVariableId, leftRefNodeId, leftParamName));

                    // 判断右边是静态值还是参数，如果是参数则参考的也要添加
                    if (row.getValueType() == Condition.ValueType.PARAM) {
                        int rightRefNodeId = row.getRightParamPath().getNodeIdAtInt();
                        String rightParamName = row.getRightParamPath().getOutputParamName();
                        String rightVariableId = VariableBuilderFactory.getVariableId(
                                rightRefNodeId,
                                rightParamName,
                                VariableBuilderFactory.getDirection(action, rightRefNodeId)
                        );
                        dependencyVariableMap.putIfAbsent(rightVariableId, new DependencyVariable(rightVariableId, rightRefNodeId, rightParamName));
                    }
                }
            }

        }
    }


    /**
     * Skips back over any chain of ConditionAction predecessors and reports whether the first
     * non-condition predecessor has two or more incoming transfers; with no predecessor it returns
     * false. E.g. M with two incoming transfers, then M -> Cond -> X, gives true for X.
     */
    private boolean isPreActionMutiInput(Flow gaiFlow, Action action) {
        Action preAction = getPreAction(gaiFlow, action);
        if (preAction == null) {
            return false;
        }

        if (preAction instanceof ConditionAction) {
            return isPreActionMutiInput(gaiFlow, preAction);
        }


        List<Integer> transferInList = preAction.getTransferInList();
        return transferInList != null && transferInList.size() > 1;
    }

    /**
     * Every referencing parameter counts, whatever its direction. Its id is built from the
     * referenced node, the referenced output name and the direction getDirection gives for that
     * node relative to this action, and repeated ids keep the first entry. Integer.parseInt throws
     * NumberFormatException for a non-numeric node id, which buildNode wraps like any other
     * failure.
     */
    @Override
    public Map<String, DependencyVariable> getAsyncInputVariableIds(Flow gaiFlow, Action action) {
        List<ParamDefinition> inputParamDefList = action.getParamByDirection(ParamDirection.INPUT,ParamDirection.BOTH,ParamDirection.OUTPUT);

        Map<String, DependencyVariable> asyncInputVariableIds = new HashMap<>(inputParamDefList.size());
        for (ParamDefinition paramDef : inputParamDefList) {
            if (paramDef.isReference()) {
                int refNodeId = Integer.parseInt(paramDef.getReferencePath().getNodeId());
                String variableId = VariableBuilderFactory.getVariableId(
                        Integer.parseInt(paramDef.getReferencePath().getNodeId()),
                        paramDef.getReferencePath().getOutputParamName(),
                        VariableBuilderFactory.getDirection(action,refNodeId)
                        );
                asyncInputVariableIds.putIfAbsent(variableId, new DependencyVariable(variableId, refNodeId, paramDef.getReferencePath().getOutputParamName()));
            }
        }
        addTransferRefrenceVariables(gaiFlow, action, asyncInputVariableIds);
        return asyncInputVariableIds;
    }

    /**
     * Outputs are the parent-scope definitions, the same ones NodeBuilderFactory.buildNode creates
     * on the parent block; current-scope variables are not listed. The recorded node id is always
     * this action's own.
     */
    @Override
    public Map<String, DependencyVariable> getAsyncOutputVariableIds(Flow gaiFlow, Action action) {
        List<ParamDefinition> outputParamDefList = getParentScopeDefinitions(action);
        Map<String, DependencyVariable> asyncOutputVariableIds = new HashMap<>(outputParamDefList.size());

        for (ParamDefinition paramDef : outputParamDefList) {
            NodeVariableItem nodeVariableItem = new NodeVariableItem(action, paramDef);
            String variableId = VariableBuilderFactory.getVariableId(nodeVariableItem);
            asyncOutputVariableIds.putIfAbsent(variableId, new DependencyVariable(variableId, action.getId(), paramDef.getName()));
        }

        return asyncOutputVariableIds;
    }

    // 由子类实现，表明方法
    public abstract NodeBuilder buildNode(BlockBuilder parent, Context context, Flow gaiFlow, Action action);

    public abstract List<ParamDefinition> getParentScopeDefinitions(Action action);

    public abstract List<ParamDefinition> getCurrentScopeDefinitions(Action action);

}
