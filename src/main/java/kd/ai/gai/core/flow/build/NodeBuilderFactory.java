/*
 * Turns one flow Action into a NodeBuilder. getNodeBuilderFactory picks a per-type
 * INodeBuilderFactory, and buildNode drives it in a fixed order. It compiles parameter references,
 * builds the node, and tags the node and its children with the action id. It then creates
 * variables in the parent scope and then the current scope, and attaches a tracing listener. Last,
 * and only when the flow supports parallel execution, the factory wraps the node with split, merge
 * and async branch markers. Any failure on this path is logged and rethrown as a KDBizException
 * naming the action.
 */
package kd.ai.gai.core.flow.build;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.BatchAction;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.enuz.ProcessNodeType;
import kd.ai.gai.core.flow.build.attribute.NodeAttribute;
import kd.ai.gai.core.flow.build.impl.BasicNodeBuilderFactory;
import kd.ai.gai.core.flow.build.impl.BatchProcessNodeBuilderFactory;
import kd.ai.gai.core.flow.build.impl.BreakLoopNodeBuilderFactory;
import kd.ai.gai.core.flow.build.impl.ConditionNodeBuilderFactory;
import kd.ai.gai.core.flow.build.impl.LoopNodeBuilderFactory;
import kd.ai.gai.core.flow.build.impl.SetSessionVariableNodeBuilderFactory;
import kd.ai.gai.core.flow.build.impl.SetVariableNodeBuilderFactory;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.flow.flow.core.BlockBuilder;
import kd.ai.gai.flow.flow.core.Event;
import kd.ai.gai.flow.flow.core.NodeBuilder;
import kd.ai.gai.flow.flow.core.plugin.Listener;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class NodeBuilderFactory {

    private static final Log logger = LogFactory.getLog(NodeBuilderFactory.class);
    /**
     * Filled once in the static block and only read afterwards: node types that have their own
     * builder factory; any type not listed is handled by the fallbacks in getNodeBuilderFactory.
     */
    private static final Map<ProcessNodeType, INodeBuilderFactory> mapNodeBuilderFC = new HashMap<>(2);

    static {
        mapNodeBuilderFC.put(ProcessNodeType.Loop, new LoopNodeBuilderFactory());
        mapNodeBuilderFC.put(ProcessNodeType.SetVariable, new SetVariableNodeBuilderFactory());
        mapNodeBuilderFC.put(ProcessNodeType.BreakLoop, new BreakLoopNodeBuilderFactory());
        mapNodeBuilderFC.put(ProcessNodeType.Parallel, new BatchProcessNodeBuilderFactory());
        mapNodeBuilderFC.put(ProcessNodeType.SetSessionVariable, new SetSessionVariableNodeBuilderFactory());
        mapNodeBuilderFC.put(ProcessNodeType.ConditionNode, new ConditionNodeBuilderFactory());
    }


    /**
     * 根据 NodeType 选取 INodeBuilderFactory
     *
     * @param action node
     * @return INodeBuilderFactory
     */
    public static INodeBuilderFactory getNodeBuilderFactory(Action action) {
        ProcessNodeType nodeType = action.getNodeType();
        // A type missing from the map, including a null type, yields null here and drops to the
        // fallbacks below.
        INodeBuilderFactory factory = mapNodeBuilderFC.getOrDefault(nodeType, null);
        if (factory != null) {
            return factory;
        }
        // Fallback order: a BatchAction with batching enabled gets a new batch factory, anything
        // else a new basic factory, so fallback factories are created per call and never shared.
        if (action instanceof BatchAction && ((BatchAction)action).isEnableBatch()) {
            // 默认组件支持并行
            return new BatchProcessNodeBuilderFactory();
        }
        return new BasicNodeBuilderFactory();
    }

    /**
     * 构造一个node
     *
     * @param parent  父亲
     * @param context 上下文
     * @param gaiFlow 流程
     * @param action  节点
     * @return 构造后的节点Builder
     */
    public static NodeBuilder buildNode(BlockBuilder parent, Context context, Flow gaiFlow, Action action) {
        // The factory is resolved from the action's node type through getNodeBuilderFactory, then
        // the overload below does the actual building.
        INodeBuilderFactory factory = getNodeBuilderFactory(action);
        return buildNode(factory, parent, context, gaiFlow, action);
    }

    /**
     * 由 Factory 和 Params 来构造节点
     *
     * @param factory NodeBuilderFactory
     * @param parent  父级，用于构造变量
     * @param context 经过上游节点执行过的上下文
     * @param gaiFlow 流程
     * @param action  节点
     * @return NodeBuilder
     */
    public static NodeBuilder buildNode(INodeBuilderFactory factory, BlockBuilder parent, Context context, Flow gaiFlow, Action action) {
        // Reference compilation runs first, before the factory builds the node and before any
        // variable is created from the action's parameter definitions.
        try {

            // 编译
            action.compileParamReference(gaiFlow);

            // 构造当前的节点
            NodeBuilder nodeBuilder = factory.buildNode(parent, context, gaiFlow, action);
            // 添加节点id的标识
            nodeBuilder.setAttribute(NodeAttribute.NODE_ID.name(), action.getId());
            // 标识当前块需要初始化变量
            nodeBuilder.setAttribute(NodeAttribute.REQUIRES_INIT_VARIABLES.name(), true);
            // 当前的父亲位子的节点都标记为当前节点
            NodeBuilder[] children = nodeBuilder.children();
            // An action that expands into several builders reports the same NODE_ID on each child;
            // an empty children array leaves nothing to tag.
            for (NodeBuilder child : children) {
                child.setAttribute(NodeAttribute.NODE_ID.name(), action.getId());
            }

            // 构造变量的顺序是，先构造外层的，再构造内部的，同时如果是Direction为BOTH的，先构造OUTPUT作用域的，后构造INPUT作用域的，保持和参考关系一致，从外到内
            List<ParamDefinition> parentScopeDefinitions = factory.getParentScopeDefinitions(action);
            // 用来记录重复的参数
            Set<String> parentScopesParams = new HashSet<>(parentScopeDefinitions.size());
            // Parent-scope variables are built on the parent block, not on this node, and each is
            // remembered by name plus direction name, e.g. name "result" with OUTPUT gives the key
            // "resultOUTPUT".
            parentScopeDefinitions.forEach(paramDefinition -> {
                VariableBuilderFactory.build(parent, action, paramDefinition);
                parentScopesParams.add(paramDefinition.getName() + paramDefinition.getDirection().name());
            });

            List<ParamDefinition> currentScopeDefinitions = factory.getCurrentScopeDefinitions(action);
            currentScopeDefinitions.forEach(paramDefinition -> {
                // A current-scope definition whose name and direction already produced a
                // parent-scope variable is skipped, so one definition never yields a variable in
                // both scopes; the same name with a different direction is still built here.
                if (parentScopesParams.contains(paramDefinition.getName() + paramDefinition.getDirection().name())) {
                    return;
                }
                VariableBuilderFactory.build(nodeBuilder, action, paramDefinition);
            });

            // A null listener means no tracing: neither the REQUIRES_TRACE_LOG attribute nor any
            // event listener is set.
            Listener listener = factory.getListener(context, gaiFlow, action);
            if (listener != null) {
                // 标识当前的节点是需要trace的，则添加到当前的节点日志中
                nodeBuilder.setAttribute(NodeAttribute.REQUIRES_TRACE_LOG.name(), true);
                // 监听所有的事件
                Event[] events = Event.values();
                // The same listener instance is registered once for every Event constant.
                for (Event event : events) {
                    nodeBuilder.listener(event, listener);
                }
            }

            // Without parallel support the plain node is returned and buildAsyncNode is never
            // called, so no split, merge or async branch markers are added.
            if (!gaiFlow.isSupportParallel()) {
                // 不支持并行则返回节点
                return nodeBuilder;
            }
            return factory.buildAsyncNode(nodeBuilder, context, gaiFlow, action);
        } catch (Exception ex) {
            // Any exception, including a KDBizException from the factory, is logged and wrapped in
            // a new KDBizException whose message comes from Errors.flowBuildNodeError with the
            // action name and the cause's message.
            logger.error("节点构建失败", ex);
            throw new KDBizException(ex,
                    Errors.flowBuildNodeError(action.getName(), ex.getMessage())
            );
        }
    }
}
