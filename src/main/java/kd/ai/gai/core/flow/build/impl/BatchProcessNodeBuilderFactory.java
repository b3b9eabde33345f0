/*
 * Builds a batch-processing node: an outer node that carries BatchProcessNodeApplicationImpl and
 * the batch variables, holding an inner block node "<id>.block" where the child nodes are built
 * inside an async section. buildNode runs three steps in order. prepareRefrenceVariables gathers
 * the variable ids that the children and the batch action reference. buildBatchProcessVariables
 * defines the index, array-element and output variables and fills the input and output mappings.
 * buildBatchProcessBlockNodes builds the children and passes the gathered ids and mappings to
 * asyncBegin. The three instance fields carry this state between the steps and are replaced on
 * each buildNode call.
 */
package kd.ai.gai.core.flow.build.impl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.BatchAction;
import kd.ai.gai.core.engine.flow.Condition;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.ParallelAction;
import kd.ai.gai.core.engine.flow.Transfer;
import kd.ai.gai.core.flow.biz.application.BatchProcessNodeApplicationImpl;
import kd.ai.gai.core.flow.build.NodeBuilderFactory;
import kd.ai.gai.core.flow.build.NodeVariableItem;
import kd.ai.gai.core.flow.build.VariableBuilderFactory;
import kd.ai.gai.core.flow.build.async.AbstractAsyncBlockNodeBuilderFactory;
import kd.ai.gai.core.flow.connector.server.GaiFlowTaskExecutor;
import kd.ai.gai.core.flow.param.define.ArrayParamDefinition;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;
import kd.ai.gai.flow.connector.server.TaskExecutor;
import kd.ai.gai.flow.dt.DataTypes;
import kd.ai.gai.flow.flow.core.BlockBuilder;
import kd.ai.gai.flow.flow.core.Event;
import kd.ai.gai.flow.flow.core.NodeBuilder;
import kd.ai.gai.flow.flow.core.VariableMapping;
import kd.ai.gai.flow.flow.core.plugin.Listener;
import kd.bos.dataentity.resource.ResManager;

public class BatchProcessNodeBuilderFactory extends AbstractAsyncBlockNodeBuilderFactory {

    /**
     * Events on which the block's listeners set variables and set output; they are public and not
     * final, so any code can reassign them before a build.
     */
    public static Event EVENT_SET_VARIABLES = Event.ON_READY;
    public static Event EVENT_SET_OUTPUT = Event.ON_COMPLETED;

    /**
     * Names of the batch node's inner variables: the integer list of batch indices and the current
     * index, whose default is -1.
     */
    public static final String PARAM_BATCH_INDEX_ARRAY = "BatchIndexArray";
    public static final String PARAM_BATCH_INDEX = "BatchIndex";

    /**
     * Name of the string input variable on the batch node that holds the parent log id; its
     * default is the empty string.
     */
    public static final String PARAM_PARENT_LOG_ID = "PARENT_LOG_ID";


    /**
     * Maps the BatchIndexArray variable id to the BatchIndex variable id. It is set in
     * buildBatchProcessVariables and passed to asyncBegin as the block's input mapping.
     */
    private VariableMapping inputVarMapping;
    /**
     * Variable ids the block depends on. The set is created in prepareRefrenceVariables, extended
     * in buildBatchProcessVariables and buildBatchProcessBlockNodes, and handed to asyncBegin as
     * an array.
     */
    private Set<String> otherDependVariableIds;
    /**
     * Holds one mapping for each array-typed batch output, from the output variable id to its
     * element variable id.
     */
    private List<VariableMapping> outputVarMappings;


    @Override
    public NodeBuilder buildNode(BlockBuilder parent, Context context, Flow gaiFlow, Action action) {

        String nodeId = String.valueOf(action.getId());
        String nodeName = action.getName();
        BatchAction batchProcessAction = (BatchAction) action;
        List<Action> gaiFlowActions = gaiFlow.getActions();
        List<Action> batchProcessChildNodes;
        // For a parallel block node, the children are all flow actions whose block node id equals
        // this action's id. Otherwise the batch action itself is the only child.
        if (action.isParallelBlockNode()) {
            batchProcessChildNodes = gaiFlowActions.stream().filter(ac -> ac.getBlockNodeId() == action.getId()).collect(Collectors.toList());
        } else {
            batchProcessChildNodes = new ArrayList<>(1);
            batchProcessChildNodes.add(action);
        }
        NodeBuilder batchProcessNodeBuilder = parent.node(nodeId, nodeName);
        batchProcessNodeBuilder.biz(new BatchProcessNodeApplicationImpl(context, gaiFlow, batchProcessAction));
        // The order matters. prepareRefrenceVariables replaces otherDependVariableIds with a new
        // set, so it must run before buildBatchProcessVariables adds to it.
        // buildBatchProcessBlockNodes then reads all three fields filled by the two earlier steps.
        prepareRefrenceVariables(batchProcessChildNodes, batchProcessAction, gaiFlow);
        buildBatchProcessVariables(batchProcessNodeBuilder, batchProcessAction);
        buildBatchProcessBlockNodes(batchProcessNodeBuilder, context, gaiFlow, batchProcessAction, batchProcessChildNodes);

        return batchProcessNodeBuilder;
    }

    @Override
    public List<ParamDefinition> getParentScopeDefinitions(Action action) {
        // The cast means only a BatchAction is accepted; any other action throws
        // ClassCastException.
        BatchAction batchAction = (BatchAction) action;
        return batchAction.getBatchOutputParams();
    }

    @Override
    public List<ParamDefinition> getCurrentScopeDefinitions(Action action) {
        BatchAction batchAction = (BatchAction) action;
        // batchInputGroup+innerGroup
        List<ParamDefinition> inputParamDefList = batchAction.getBatchInputParams();
        List<ParamDefinition> innerParamDefList = batchAction.getParamByGroup("BATCH_INNER_GROUP");
        // The own scope is the batch input params followed by the BATCH_INNER_GROUP params, in
        // that order, and the list is sized exactly for both.
        List<ParamDefinition> currentScopeDefinitions = new ArrayList<>(inputParamDefList.size() + innerParamDefList.size());
        currentScopeDefinitions.addAll(inputParamDefList);
        currentScopeDefinitions.addAll(innerParamDefList);
        return currentScopeDefinitions;
    }

    @Override
    public Listener getListener(Context context, Flow gaiFlow, Action action) {
        return new BatchProcessNodeApplicationImpl(context, gaiFlow, (BatchAction) action);
    }

    /**
     * Collects the variable ids referenced by params of every direction (INPUT, BOTH, OUTPUT). For
     * each child, a reference to the child itself is skipped; for the batch action, self
     * references are kept. Each child's incoming transfer conditions also add ids. Because the
     * target is a set, a variable referenced twice appears once.
     */
    private void prepareRefrenceVariables(List<Action> childActions, BatchAction batchProcessAction, Flow gaiFlow) {
        // A fresh set is made on each call, dropping ids gathered by an earlier build with this
        // instance.
        otherDependVariableIds = new HashSet<>(childActions.size());
        // childActions
        for (Action action : childActions) {
            List<ParamDefinition> inputParamDefList = action.getParamByDirection(ParamDirection.INPUT, ParamDirection.BOTH, ParamDirection.OUTPUT);
            for (ParamDefinition paramDef : inputParamDefList) {
                addDependVariable(action, paramDef, false);
            }
            addTransferRefrenceVariables(action, gaiFlow);
        }
        // batchInputGroup
        List<ParamDefinition> inputParamDefList = batchProcessAction.getParamByDirection(ParamDirection.INPUT, ParamDirection.BOTH, ParamDirection.OUTPUT);
        for (ParamDefinition paramDef : inputParamDefList) {
            addDependVariable(batchProcessAction, paramDef, true);
        }

    }

    /**
     * For each incoming transfer that has a condition, adds the variable id of every row's left
     * param. When the row compares against another param (ValueType PARAM), the right param's id
     * is added as well; rows compared with text add only the left id. The direction of each id
     * comes from VariableBuilderFactory.getDirection relative to this action.
     */
    private void addTransferRefrenceVariables(Action action, Flow gaiFlow) {
        List<Integer> inTransferList = action.getTransferInList();
        for (Integer transferId : inTransferList) {
            Transfer transfer = gaiFlow.findTransferById(transferId);
            if (transfer.getCondition() != null) {
                Condition condition = transfer.getCondition();
                List<Condition.Row> conditionRows = condition.getConditionRows();
                for (Condition.Row row : conditionRows) {
                    int leftRefNodeId = row.getLeftParamPath().getNodeIdAtInt();
                    otherDependVariableIds.add(VariableBuilderFactory.getVariableId(leftRefNodeId,
                            row.getLeftParamPath().getOutputParamName(),
                            VariableBuilderFactory.getDirection(action, leftRefNodeId)));

                    if (row.getValueType() == Condition.ValueType.PARAM) {
                        int rightRefNodeId = row.getRightParamPath().getNodeIdAtInt();
                        otherDependVariableIds.add(VariableBuilderFactory.getVariableId(rightRefNodeId,
                                row.getRightParamPath().getOutputParamName(),
                                VariableBuilderFactory.getDirection(action, rightRefNodeId)));
                    }
                }
            }
        }
    }

    /**
     * Only reference params add an id. The referenced node id is parsed as an int, so a
     * non-numeric node id throws NumberFormatException. For example, a child action 5 whose param
     * references node 5 is skipped when needSelfRefParams is false, but a batch action 5
     * referencing itself is kept.
     */
    private void addDependVariable(Action targetAction, ParamDefinition targetParamDef, boolean needSelfRefParams) {
        if (targetParamDef.isReference()) {
            int refNodeId = Integer.parseInt(targetParamDef.getReferencePath().getNodeId());
            if (!needSelfRefParams && refNodeId == targetAction.getId()) {
                return;
            }
            otherDependVariableIds.add(VariableBuilderFactory.getVariableId(Integer.parseInt(targetParamDef.getReferencePath().getNodeId()),
                    targetParamDef.getReferencePath().getOutputParamName(),
                    VariableBuilderFactory.getDirection(targetAction, refNodeId)));
        }
    }


    private void buildBatchProcessVariables(NodeBuilder batchProcessNodeBuilder, BatchAction parallelAction) {
        // inner params

        // BatchIndexArray
        NodeVariableItem batchIndexArrayVarItem = new NodeVariableItem(parallelAction, PARAM_BATCH_INDEX_ARRAY,
                ResManager.loadKDString("批处理索引数组", "BatchProcessNodeBuilderFactory_0", "ai-gai-core"),
                DataTypes.listType(DataTypes.INTEGER), ParamDirection.INPUT);
        // Both index variables are defined on the outer batch node as INPUT. The inputVarMapping
        // built below links the array variable to the single index variable.
        VariableBuilderFactory.build(batchProcessNodeBuilder, batchIndexArrayVarItem);

        // BatchIndex
        NodeVariableItem batchIndexVarItem = new NodeVariableItem(parallelAction, PARAM_BATCH_INDEX, ResManager.loadKDString("批处理索引", "BatchProcessNodeBuilderFactory_1", "ai-gai-core"),
                DataTypes.INTEGER, -1, ParamDirection.INPUT);
        VariableBuilderFactory.build(batchProcessNodeBuilder, batchIndexVarItem);

        inputVarMapping = new VariableMapping(VariableBuilderFactory.getVariableId(batchIndexArrayVarItem),
                VariableBuilderFactory.getVariableId(batchIndexVarItem));

        //group params
        List<ParamDefinition> inputParamDefList = parallelAction.getBatchInputParams();
        // This guards against the set still being null when prepareRefrenceVariables has not run
        // on this instance.
        if (otherDependVariableIds == null) {
            otherDependVariableIds = new HashSet<>(inputParamDefList.size());
        }
        inputParamDefList.forEach(paramDefinition -> {
            // Each batch input adds the id formed from the batch action's id, the param name and
            // the param's own direction.
            otherDependVariableIds.add(VariableBuilderFactory.getVariableId(parallelAction.getId(), paramDefinition.getName(), paramDefinition.getDirection()));
        });

        List<ParamDefinition> outputParamDefList = parallelAction.getBatchOutputParams();
        outputVarMappings = new ArrayList<>(outputParamDefList.size());
        outputParamDefList.forEach(paramDefinition -> {
            // Only array outputs get an element variable and a mapping; all other outputs are left
            // out of outputVarMappings. The element variable takes its name and label from
            // getArrayItemParamName and its type from the array's element type.
            if (paramDefinition instanceof ArrayParamDefinition) {
                ArrayParamDefinition arrayParamDefinition = (ArrayParamDefinition) paramDefinition;
                NodeVariableItem arrayItemVarItem = new NodeVariableItem(parallelAction,
                        VariableBuilderFactory.getArrayItemParamName(arrayParamDefinition),
                        VariableBuilderFactory.getArrayItemParamName(arrayParamDefinition),
                        arrayParamDefinition.getElementType(), paramDefinition.getDirection());
                VariableBuilderFactory.build(batchProcessNodeBuilder, arrayItemVarItem);

                outputVarMappings.add(new VariableMapping(VariableBuilderFactory.getVariableId(parallelAction.getId(), paramDefinition.getName(), paramDefinition.getDirection()),
                        VariableBuilderFactory.getVariableId(arrayItemVarItem)));
            }
        });

    }

    private void buildBatchProcessBlockNodes(NodeBuilder batchProcessNodeBuilder, Context context, Flow gaiFlow, BatchAction batchAction, List<Action> batchChildNodes) {
        String nodeName = batchAction.getName();

        // For batch action 12 the block node id is "12.block", and it is created as a child of the
        // outer node "12".
        String parallelBlockNodeId = getBacthProcessBlockNodeId(batchAction.getId());
        String parallelBlockNodeName = ResManager.loadKDString("%1$s.批处理块", "BatchProcessNodeBuilderFactory_2", "ai-gai-core", nodeName);
        NodeBuilder parallelBlockNode = batchProcessNodeBuilder.node(parallelBlockNodeId, parallelBlockNodeName);
        // For a ParallelAction, each child is built with the factory NodeBuilderFactory picks for
        // it. Otherwise the batch action itself is rebuilt with BatchModeNodeBuilderFactory, which
        // gives the inner node id "12.innerNode", distinct from the outer "12".
        if (batchAction instanceof ParallelAction) {
            batchChildNodes.forEach(action -> {
                NodeBuilderFactory.buildNode(parallelBlockNode, context, gaiFlow, action);
            });
        } else {
            NodeBuilderFactory.buildNode(new BatchModeNodeBuilderFactory(), parallelBlockNode, context, gaiFlow, batchAction);
        }

        // The parent log id variable is defined, and its id is added to the dependency set before
        // the set is turned into an array, so asyncBegin receives it.
        NodeVariableItem batchLogIdVarItem = new NodeVariableItem(batchAction, PARAM_PARENT_LOG_ID, PARAM_PARENT_LOG_ID, DataTypes.STRING, "", ParamDirection.INPUT);
        VariableBuilderFactory.build(batchProcessNodeBuilder, batchLogIdVarItem);
        otherDependVariableIds.add(VariableBuilderFactory.getVariableId(batchLogIdVarItem));

        // asyncBegin receives the flow task executor, the index mapping, every gathered dependency
        // id, the array output mappings and the action's parallel limit.
        parallelBlockNode.asyncBegin((TaskExecutor) GaiFlowTaskExecutor.INSTANCE.get(), inputVarMapping,
                otherDependVariableIds.toArray(new String[0]), outputVarMappings.toArray(new VariableMapping[0]), batchAction.getParallelLimit());

        // Each of the four events gets its own new application instance, built from the same
        // context, flow and action.
        parallelBlockNode.listener(Event.ON_SUSPENED, new BatchProcessNodeApplicationImpl(context, gaiFlow, batchAction));
        parallelBlockNode.listener(Event.ON_TERMINATED, new BatchProcessNodeApplicationImpl(context, gaiFlow, batchAction));
        parallelBlockNode.listener(EVENT_SET_VARIABLES, new BatchProcessNodeApplicationImpl(context, gaiFlow, batchAction));
        parallelBlockNode.listener(EVENT_SET_OUTPUT, new BatchProcessNodeApplicationImpl(context, gaiFlow, batchAction));

        // Closes the async section opened by asyncBegin, after the listeners have been registered.
        parallelBlockNode.asyncEnd();

    }

    /**
     * Turns a node id into its block node id, so 12 gives "12.block"; buildBatchProcessBlockNodes
     * uses the same value for the block's id.
     */
    public static String getBacthProcessBlockNodeId(int nodeId) {
        return String.format("%s.block", nodeId);
    }

}
