/*
 * Converts a stored flow definition into an executable engine flow. build creates a builder keyed
 * by the definition's id and name and declares the startFlowMessage input plus two string
 * variables for gateway parent log ids. It then adds nodes in the order start, actions, end, and
 * only afterwards the transitions, which name nodes by the same String.valueOf(id) keys. Each node
 * builder reached from the root gets an InitVariableListener on ON_READY. The finished flow
 * carries the definition and the VARIABLE parameter mode as attributes, and per-flow async data in
 * AsyncBranchPath is consumed during building and cleared in a finally block.
 */
package kd.ai.gai.core.flow.build;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.Condition;
import kd.ai.gai.core.engine.flow.End;
import kd.ai.gai.core.engine.flow.Start;
import kd.ai.gai.core.engine.flow.Transfer;
import kd.ai.gai.core.flow.build.async.AsyncBranchPath;
import kd.ai.gai.core.flow.build.attribute.FlowAttribute;
import kd.ai.gai.core.flow.condition.GaiCondition;
import kd.ai.gai.core.flow.listener.InitVariableListener;
import kd.ai.gai.core.flow.param.execution.ParamMode;
import kd.ai.gai.flow.dt.DataTypes;
import kd.ai.gai.flow.flow.core.Event;
import kd.ai.gai.flow.flow.core.FC;
import kd.ai.gai.flow.flow.core.Flow;
import kd.ai.gai.flow.flow.core.FlowBuilder;
import kd.ai.gai.flow.flow.core.NodeBuilder;
import kd.ai.gai.flow.flow.core.Transition;
import kd.ai.gai.flow.flow.core.TransitionBuilder;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class FlowBuilderFactory {

    private static final Log logger = LogFactory.getLog(FlowBuilderFactory.class);
    /**
     * 运行时的网关父日志id
     */
    public static final String RUNTIME_PARENT_LOG_ID = "RuntimeParentLogId";

    /**
     * 临时的网关父日志id
     */
    public static final String TEMP_RUNTIME_PARENT_LOG_ID = "RuntimeTempParentLogId";




    /**
     * 构建流程
     *
     * @param context 执行上下文
     * @param gaiFlow 流程对象
     * @return 构建好的流程
     * @throws KDBizException 流程为空或构建失败
     */
    public static Flow build(Context context, kd.ai.gai.core.engine.flow.Flow gaiFlow) {
        // Checked before the try, so a null flow is reported as missing rather than as a build
        // error, and the finally block never runs with a null flow.
        if (gaiFlow == null) {
            logger.error("chatSessionId【{}】流程为空。 " ,context.getChatSessionId());
            throw new KDBizException(Errors.flowNotExistedError(context.getChatSessionId()), new Object[0]);
        }
        try {
            // The flow id is used as a string, matching the string ids later used for nodes and
            // transitions.
            FlowBuilder flowBuilder = FC.getFactory().newInstance(String.valueOf(gaiFlow.getId()), gaiFlow.getName());

            // The same literal serves as variable key and name, and addInput registers it as the
            // flow's input.
            String startFlowMessage = "startFlowMessage";
            flowBuilder.variable(startFlowMessage, startFlowMessage, ResManager.loadKDString("输入参数", "FlowBuilderFactory_0", "ai-gai-core", new Object[] {}), DataTypes.STRING);
            flowBuilder.addInput(startFlowMessage);

            buildFlowVariables(flowBuilder, context, gaiFlow);

            // Start, actions and end are all added before buildTransfers runs, so every node is
            // added before any transition is declared.
            NodeBuilderFactory.buildNode(flowBuilder, context, gaiFlow, gaiFlow.getStart());
            buildActions(flowBuilder, context, gaiFlow);
            NodeBuilderFactory.buildNode(flowBuilder, context, gaiFlow, gaiFlow.getEnd());
            buildTransfers(flowBuilder, context, gaiFlow);

            //设置底层node变量的listener
            setInitNodeVariableListener(flowBuilder.getRootBuilder());

            Flow flow = flowBuilder.end();
            // Both attributes are stored under the enum constant names, so readers must look them
            // up by name().
            flow.setAttribute(FlowAttribute.GAI_FLOW.name(), gaiFlow);
            flow.setAttribute(FlowAttribute.PARAM_MODE.name(), ParamMode.VARIABLE);
            return flow;
        } catch (Exception ex) {
            // Any failure, including a KDBizException raised while building nodes, is logged and
            // rewrapped as a flow build error that keeps the original exception as cause.
            logger.error("流程解析构建发生异常", ex);
            throw new KDBizException(ex, Errors.flowBuildError(ex.getMessage()), new Object[0]);
        } finally {
            // Runs on success and failure alike, so this flow's async cache does not outlive the
            // build.
            AsyncBranchPath.clearAsyncCache(gaiFlow);
        }
    }

    /**
     * Each constant is used as key, name and description of a STRING variable.
     */
    private static void buildFlowVariables(FlowBuilder flowBuilder, Context context, kd.ai.gai.core.engine.flow.Flow gaiFlow) {

        //运行时的网关父日志id
        flowBuilder.variable(RUNTIME_PARENT_LOG_ID, RUNTIME_PARENT_LOG_ID, RUNTIME_PARENT_LOG_ID, DataTypes.STRING);

        //临时的网关父日志id
        flowBuilder.variable(TEMP_RUNTIME_PARENT_LOG_ID, TEMP_RUNTIME_PARENT_LOG_ID, TEMP_RUNTIME_PARENT_LOG_ID, DataTypes.STRING);

    }


    /**
     * 递归为节点及其所有子节点设置变量初始化监听器
     *
     * @param nodeBuilder 节点构建器
     */
    private static void setInitNodeVariableListener(NodeBuilder nodeBuilder) {
        // The listener is attached before descending, so a parent gets it before its children;
        // recursion stops at builders whose children() array is empty.
        nodeBuilder.listener(Event.ON_READY, new InitVariableListener());
        NodeBuilder[] nodeChildren = nodeBuilder.children();
        for (NodeBuilder nodeChild : nodeChildren) {
            setInitNodeVariableListener(nodeChild);
        }
    }

    private static void buildActions(FlowBuilder flowBuilder, Context context, kd.ai.gai.core.engine.flow.Flow gaiFlow) {

        List<Action> gaiFlowActions = gaiFlow.getActions();
        for (Action action : gaiFlowActions) {
            // Block-inner actions are not built by this loop.
            if (!action.isBlockInnerNode()) {
                NodeBuilderFactory.buildNode(flowBuilder, context, gaiFlow, action);
            }
        }
        // Runs after the action nodes are built, because it looks nodes up by id on the builder.
        setNodeAsyncEnd(flowBuilder, gaiFlow);
    }

    private static void setNodeAsyncEnd(FlowBuilder flowBuilder, kd.ai.gai.core.engine.flow.Flow gaiFlow) {

        // getOrDefault does not insert, so a flow without an entry iterates an empty set and
        // leaves the map unchanged.
        Set<Integer> asyncEndNodeIds = AsyncBranchPath.ASYNC_END_NODE_MAP.getOrDefault(gaiFlow.getId(), new HashSet<>());
        Iterator<Integer> iterator = asyncEndNodeIds.iterator();
        while (iterator.hasNext()) {
            int actionId = iterator.next();
            NodeBuilder nodeBuilder = flowBuilder.getNode(String.valueOf(actionId));
            // Each id in the set is looked up as a node on this builder. Every id is removed after
            // marking, so the cached set is empty when the loop ends.
            nodeBuilder.asyncEnd();
            //标记后从缓存中清除
            iterator.remove();
        }
    }

    private static void buildTransfers(FlowBuilder flowBuilder, Context context, kd.ai.gai.core.engine.flow.Flow gaiFlow) {
        List<Transfer> transfers = gaiFlow.getTransfers();

        List<Action> actionList = gaiFlow.getActions();
        //无条件边逆序在前，有条件边在后
        List<Transfer> resortTransferList = resortTransfers(transfers, gaiFlow.getStart(), actionList, gaiFlow.getEnd());

        for (Transfer transfer : resortTransferList) {
            int fromNodeId = transfer.getFromNodeId();
            int toNodeId = transfer.getToNodeId();
            TransitionBuilder transition = flowBuilder
                    .transition(String.valueOf(transfer.getId()), String.format("%s_%s", fromNodeId, toNodeId), String.valueOf(fromNodeId), String.valueOf(toNodeId), Transition.Type.NORMAL);
            // A null transition ends the whole method, so transfers later in the sorted list are
            // not declared.
            if (transition == null) {
                return;
            }
            Condition gaiCondition = transfer.getCondition();
            // A condition is attached only when the condition and its rows are both present.
            // resortTransfers sorts by the condition alone, so a transfer whose rows are null is
            // placed among the conditional ones yet gets no condition here.
            if (gaiCondition != null && gaiCondition.getConditionRows() != null) {
                transition.setCondition(new GaiCondition(context, gaiFlow, transfer, -1));
            }
        }
    }

    private static List<Transfer> resortTransfers(List<Transfer> transfers, Start start, List<Action> actionList, End end) {
        List<Transfer> resortTransferList = new ArrayList<>(10);

        // Keyed by transfer id; for duplicate ids the later transfer wins.
        Map<Integer, Transfer> idTransferMap = transfers.stream().collect(Collectors.toMap(Transfer::getId, Function.identity(), (key1, key2) -> key2));
        // Out-transfer ids are gathered from start, then from each action in list order, then from
        // end. Unconditional ids go into this list, and conditional transfers go into the next one
        // in gathering order.
        List<Integer> allTransferOutList = new ArrayList<>();
        List<Transfer> hasConditionTransferList = new ArrayList<>();

        List<Integer> startTransferOutList = start.getTransferOutList();
        if (startTransferOutList != null && !startTransferOutList.isEmpty()) {
            startTransferOutList.forEach(i -> {
                Transfer transfer = idTransferMap.get(i);
                if (transfer.getCondition() != null) {
                    hasConditionTransferList.add(transfer);
                } else {
                    allTransferOutList.add(i);
                }
            });
        }
        if (actionList != null && !actionList.isEmpty()) {
            actionList.forEach(action -> {
                List<Integer> transferOutList = action.getTransferOutList();
                if (transferOutList != null && !transferOutList.isEmpty()) {
                    transferOutList.forEach(i -> {
                        Transfer transfer = idTransferMap.get(i);
                        if (transfer.getCondition() != null) {
                            hasConditionTransferList.add(transfer);
                        } else {
                            allTransferOutList.add(i);
                        }
                    });
                }
            });
        }
        List<Integer> outTransferOutList = end.getTransferOutList();
        if (outTransferOutList != null && !outTransferOutList.isEmpty()) {
            outTransferOutList.forEach(i -> {
                Transfer transfer = idTransferMap.get(i);
                if (transfer.getCondition() != null) {
                    hasConditionTransferList.add(transfer);
                } else {
                    allTransferOutList.add(i);
                }
            });
        }
        // For example, start out [1], one action out [2 conditional, 3] and no end outs give
        // unconditional [1, 3], reversed to [3, 1]. Appending conditional [2] yields [3, 1, 2].
        // Transfers listed in no node's out list are left out.
        Collections.reverse(allTransferOutList);
        allTransferOutList.forEach(transferId -> {
            Transfer transfer = idTransferMap.get(transferId);
            if (transfer != null) {
                resortTransferList.add(transfer);
            }
        });

        if (!hasConditionTransferList.isEmpty()) {
            resortTransferList.addAll(hasConditionTransferList);
        }

        return resortTransferList;
    }


}
