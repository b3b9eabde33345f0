/*
 * Turns a loop action into a nested sub-flow. buildNode collects the actions whose block id is the
 * loop's id and checks that the loop can end. It registers the index and break-flag variables,
 * then builds four inner nodes: start, set-variables, body and end. Control goes from start to
 * set-variables, then into the body while the break flag is false or to end once it is true, and
 * from the body back to set-variables. LoopNodeApplicationImpl listeners on the set-variables and
 * body nodes keep per-iteration state. getAsyncOutputVariableIds adds session variables written
 * inside the body to the loop's async outputs.
 */
package kd.ai.gai.core.flow.build.impl;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.LoopAction;
import kd.ai.gai.core.engine.flow.Node;
import kd.ai.gai.core.engine.flow.SetSessionVarMapper;
import kd.ai.gai.core.engine.flow.SetSessionVariableAction;
import kd.ai.gai.core.enuz.ProcessNodeType;
import kd.ai.gai.core.flow.SessionVariableHelper;
import kd.ai.gai.core.flow.biz.application.LoopNodeApplicationImpl;
import kd.ai.gai.core.flow.build.NodeBuilderFactory;
import kd.ai.gai.core.flow.build.NodeVariableItem;
import kd.ai.gai.core.flow.build.VariableBuilderFactory;
import kd.ai.gai.core.flow.build.async.AbstractAsyncBlockNodeBuilderFactory;
import kd.ai.gai.core.flow.build.async.DependencyVariable;
import kd.ai.gai.core.flow.param.define.ArrayParamDefinition;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;
import kd.ai.gai.flow.dt.DataTypes;
import kd.ai.gai.flow.flow.core.BlockBuilder;
import kd.ai.gai.flow.flow.core.Event;
import kd.ai.gai.flow.flow.core.NodeBuilder;
import kd.ai.gai.flow.flow.core.Transition;
import kd.ai.gai.flow.flow.core.plugin.Listener;
import kd.ai.gai.flow.flow.core.plugin.ext.ScriptCondition;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;

/**
 * @Description 循环节点构建工厂
 */
public class LoopNodeBuilderFactory extends AbstractAsyncBlockNodeBuilderFactory {

    /**
     * Registered by buildLoopVariables as an INPUT integer variable of the loop node, with initial
     * value -1.
     */
    public static final String PARAM_LOOP_INDEX = "loopIndex";
    /**
     * Registered as an INPUT boolean variable, initially false; its variable id is the whole
     * script condition on the condition and end transitions, so its value alone picks the branch
     * after set-variables.
     */
    public static final String PARAM_LOOP_BREAK_FLAG = "loopBreakFlag";
    /**
     * Listened for on the set-variables node, which is entered from start and again after each
     * pass of the body, so the listener runs at every iteration boundary.
     */
    public static Event EVENT_SET_NEXT_LOOP_VARIABLES = Event.ON_READY; //设置下次循环变量事件
    /**
     * Listened for on the body node; per the field comment it is where the loop's output variables
     * are set once the body's children finish.
     */
    public static Event EVENT_SET_OUTPUT_VARIABLES = Event.ON_CHILDREN_FINISHED; //设置循环输出变量事件

    /**
     * Precondition: action must be a LoopAction, since it is cast without a check.
     */
    @Override
    public NodeBuilder buildNode(BlockBuilder parent, Context context, Flow gaiFlow, Action action) {
        LoopAction loopAction = (LoopAction) action;

        List<Action> gaiFlowActions = gaiFlow.getActions();
        // Only direct children are kept; an action inside a nested block has that block's id, not
        // this loop's, and is left out here.
        List<Action> loopChildNodes = gaiFlowActions.stream().filter(ac -> ac.getBlockNodeId() == action.getId()).collect(Collectors.toList());

        //校验循环规则
        verifyLoop(loopAction, loopChildNodes);

        // The loop node's id is the action id as text, for example 12 gives "12", and the inner
        // nodes' ids use the same number as prefix.
        NodeBuilder loopNodeBuilder = parent.node(String.valueOf(action.getId()), action.getName());

        //业务监听器
        loopNodeBuilder.biz(new LoopNodeApplicationImpl(context, gaiFlow, loopAction));

        //构建循环变量
        buildLoopVariables(loopNodeBuilder, loopAction);

        //循环体
        buildLoopBlockNodes(loopNodeBuilder, context, gaiFlow, loopAction, loopChildNodes);

        return loopNodeBuilder;
    }

    @Override
    public List<ParamDefinition> getParentScopeDefinitions(Action action) {
        // The loop's output params are what the enclosing scope sees of it.
        return action.getOutputParams();
    }

    @Override
    public List<ParamDefinition> getCurrentScopeDefinitions(Action action) {
        // The loop's input params, such as the array being iterated, define the scope inside the
        // loop.
        return action.getInputParams();
    }

    @Override
    public Listener getListener(Context context, Flow gaiFlow, Action action) {
        // A new listener instance per call; buildNode and buildLoopBlockNodes also create their
        // own, so no instance is shared between registrations.
        return new LoopNodeApplicationImpl(context, gaiFlow, (LoopAction) action);
    }

    /**
     * 构建循环体
     */
    private void buildLoopBlockNodes(NodeBuilder loopNodeBuilder, Context context, Flow gaiFlow, LoopAction loopAction, List<Action> loopChildNodes) {

        String nodeId = String.valueOf(loopAction.getId());
        String nodeName = loopAction.getName();

        String startNodeId = getLoopStartNodeId(loopAction.getId());
        // The loop's name fills %1$s in the localized label, so a loop named "Sum" gives "Sum.开始".
        loopNodeBuilder.node(startNodeId, ResManager.loadKDString("%1$s.开始", "LoopNodeBuilderFactory_0", "ai-gai-core", new Object[]{nodeName}));

        String setVarNodeId = getLoopSetVarNodeId(loopAction.getId());
        NodeBuilder setVarNode = loopNodeBuilder.node(setVarNodeId, ResManager.loadKDString("%1$s.设置变量", "LoopNodeBuilderFactory_1", "ai-gai-core", new Object[]{nodeName}));
        // Set-variables is entered before every pass, so this listener is where next-iteration
        // values are written.
        setVarNode.listener(EVENT_SET_NEXT_LOOP_VARIABLES, new LoopNodeApplicationImpl(context, gaiFlow, loopAction));
        // Suspend and terminate on this node also go to the loop listener so it can react
        // mid-loop.
        setVarNode.listener(Event.ON_SUSPENED, new LoopNodeApplicationImpl(context, gaiFlow, loopAction));
        setVarNode.listener(Event.ON_TERMINATED, new LoopNodeApplicationImpl(context, gaiFlow, loopAction));

        String loopBlockNodeId = getLoopBlockNodeId(loopAction.getId());
        NodeBuilder loopBlockNode = loopNodeBuilder.node(loopBlockNodeId, ResManager.loadKDString("%1$s.循环体", "LoopNodeBuilderFactory_2", "ai-gai-core", new Object[]{nodeName}));
        // Fires when all child nodes inside the body have finished one pass.
        loopBlockNode.listener(EVENT_SET_OUTPUT_VARIABLES, new LoopNodeApplicationImpl(context, gaiFlow, loopAction));
        loopBlockNode.listener(Event.ON_SUSPENED, new LoopNodeApplicationImpl(context, gaiFlow, loopAction));
        loopBlockNode.listener(Event.ON_TERMINATED, new LoopNodeApplicationImpl(context, gaiFlow, loopAction));

        // Children are built under the body node, not the loop node, so they run once per pass of
        // the body.
        loopChildNodes.forEach(nodeAction -> NodeBuilderFactory.buildNode(loopBlockNode, context, gaiFlow, nodeAction));

        String endNodeId = getLoopEndNodeId(loopAction.getId());
        loopNodeBuilder.node(endNodeId, ResManager.loadKDString("%1$s.结束", "LoopNodeBuilderFactory_3", "ai-gai-core", new Object[]{nodeName}));

        String startTransitionId = String.format("%s.transition.start", nodeId);
        // Unconditional entry: start always leads to set-variables, so the first pass goes through
        // the same variable step as later ones.
        loopNodeBuilder.getFlowBuilder().transition(startTransitionId, startTransitionId, startNodeId, setVarNodeId, Transition.Type.NORMAL);

        String conditionTransitionId = String.format("%s.transition.condition", nodeId);
        // Script "!<break flag id>": the body runs only while the flag is false.
        loopNodeBuilder.getFlowBuilder().transition(conditionTransitionId, conditionTransitionId, setVarNodeId, loopBlockNodeId, Transition.Type.NORMAL)
                .setCondition(new ScriptCondition(String.format("!%s", VariableBuilderFactory.getVariableId(loopAction.getId(), PARAM_LOOP_BREAK_FLAG, ParamDirection.INPUT))));

        String endTransitionId = String.format("%s.transition.end", nodeId);
        // Same flag without negation, so exactly one of this and the condition transition holds
        // and set-variables always has one way out.
        loopNodeBuilder.getFlowBuilder().transition(endTransitionId, endTransitionId, setVarNodeId, endNodeId, Transition.Type.NORMAL)
                .setCondition(new ScriptCondition(String.format("%s", VariableBuilderFactory.getVariableId(loopAction.getId(), PARAM_LOOP_BREAK_FLAG, ParamDirection.INPUT))));

        String loopTransitionId = String.format("%s.transition.loop", nodeId);
        // Back edge that closes the loop: after each body pass control returns to set-variables,
        // where the flag is checked again.
        loopNodeBuilder.getFlowBuilder().transition(loopTransitionId, loopTransitionId, loopBlockNodeId, setVarNodeId, Transition.Type.NORMAL);
    }

    /**
     * 构建循环变量，将循环索引变量和跳出循环标记设置到当前节点
     */
    private void buildLoopVariables(NodeBuilder loopNodeBuilder, LoopAction loopAction) {
        //构建循环索引变量
        NodeVariableItem loopIndexVarItem = new NodeVariableItem(loopAction, PARAM_LOOP_INDEX, ResManager.loadKDString("循环索引", "LoopNodeBuilderFactory_4", "ai-gai-core"), DataTypes.INTEGER, -1, ParamDirection.INPUT);
        // -1 is the index before any pass has run.
        VariableBuilderFactory.build(loopNodeBuilder, loopIndexVarItem);

        //构建跳出循环标记变量
        NodeVariableItem loopBreakVarItem = new NodeVariableItem(loopAction, PARAM_LOOP_BREAK_FLAG, ResManager.loadKDString("跳出循环标志", "LoopNodeBuilderFactory_5", "ai-gai-core"), DataTypes.BOOLEAN, false, ParamDirection.INPUT);
        // Starts false, so the first check at set-variables enters the body unless the flag is
        // changed first.
        VariableBuilderFactory.build(loopNodeBuilder, loopBreakVarItem);

        //循环数组参数只支持数组类型
        List<ParamDefinition> arrParamDefs = loopAction.getParamByGroup("LOOP_ARR_GROUP");
        // A loop with no array group skips the type check; verifyLoop then requires a BreakLoop
        // child instead.
        if (arrParamDefs != null) {
            arrParamDefs.forEach(paramDefinition -> {
                // Only a type check: the first non-array definition aborts the whole build with
                // KDBizException.
                if (paramDefinition instanceof ArrayParamDefinition) {
                    ArrayParamDefinition definition = (ArrayParamDefinition) paramDefinition;
                } else {
                    throw new KDBizException(ResManager.loadKDString("循环数组参数只支持数组类型", "LoopNodeBuilderFactory_6", "ai-gai-core"));
                }
            });
        }
    }

    /**
     * 循环逻辑校验
     */
    private void verifyLoop(LoopAction action, List<Action> loopChildNodes) {
        //找到跳出循环节点
        List<Integer> breakLoopNodeIdList = loopChildNodes.stream().filter(childAction -> childAction.getNodeType() == ProcessNodeType.BreakLoop).map(Node::getId).collect(Collectors.toList());
        List<ParamDefinition> loopArrParamDefs = action.getParamByGroup("LOOP_ARR_GROUP");
        // Accepted if it iterates at least one array param or has a direct BreakLoop child; a
        // BreakLoop inside a nested block is not in loopChildNodes and does not count.
        if ((loopArrParamDefs != null && !loopArrParamDefs.isEmpty()) || !breakLoopNodeIdList.isEmpty()) {
            return;
        }
        // Otherwise the build fails with an error naming the loop.
        throw new KDBizException(Errors.flowLoopNoBreakLoop(action.getName()));
    }

    public static String getLoopSetVarNodeId(int loopActionId) {
        // For loop id 12 this gives "12.node.setvar"; buildLoopBlockNodes uses these helpers for
        // both the nodes and their transitions.
        return String.format("%s.node.setvar", loopActionId);
    }

    public static String getLoopBlockNodeId(int loopActionId) {
        return String.format("%s.node.block", loopActionId);
    }

    public static String getLoopStartNodeId(int loopActionId) {
        return String.format("%s.node.start", loopActionId);
    }

    public static String getLoopEndNodeId(int loopActionId) {
        return String.format("%s.node.end", loopActionId);
    }

    @Override
    public Map<String, DependencyVariable> getAsyncOutputVariableIds(Flow gaiFlow, Action action) {

        // The base-class map is extended in place and returned with the session entries added.
        Map<String, DependencyVariable> asyncOutputVariableIds = super.getAsyncOutputVariableIds(gaiFlow, action);

        List<Action> gaiFlowActions = gaiFlow.getActions();
        // Only direct children of this loop that are SetSessionVariableAction contribute.
        List<Action> sessionVariableActions = gaiFlowActions.stream().filter(ac -> ac.getBlockNodeId() == action.getId() && ac instanceof SetSessionVariableAction).collect(Collectors.toList());
        if (sessionVariableActions != null) {
            List<ParamDefinition> paramBySessionGroup = SessionVariableHelper.getParamBySessionGroup(gaiFlow);
            // Session variables live on the flow's start node, so their ids use the start id, not
            // the loop's.
            int startId = gaiFlow.getStart().getId();
            for (Action ac : sessionVariableActions) {
                SetSessionVariableAction setSessionVariableAction = (SetSessionVariableAction) ac;
                List<SetSessionVarMapper> listSetParamMap = setSessionVariableAction.getSetParamMap();
                if (listSetParamMap != null) {
                    for (SetSessionVarMapper setSessionVarMapper : listSetParamMap) {
                        // The in-param path names the session variable being written; an empty
                        // name is skipped.
                        String variableName = setSessionVarMapper.getInParamPath().getOutputParamName();
                        if (StringUtils.isNotEmpty(variableName)) {
                            // The first session-group definition with that name is used; a name
                            // missing from the group adds nothing.
                            Optional<ParamDefinition> first = paramBySessionGroup.stream().filter(p -> p.getName().equals(variableName)).findFirst();
                            if (first.isPresent()) {
                                ParamDefinition paramDefinition = first.get();
                                String outVariableId = VariableBuilderFactory.getVariableId(startId, paramDefinition.getName(), VariableBuilderFactory.getDirection(setSessionVariableAction, startId));
                                // Keyed by variable id, so several setters of the same session
                                // variable yield one entry.
                                asyncOutputVariableIds.put(outVariableId, new DependencyVariable(outVariableId, startId, paramDefinition.getName()));
                            }
                        }
                    }
                }

            }
        }

        return asyncOutputVariableIds;
    }
}
