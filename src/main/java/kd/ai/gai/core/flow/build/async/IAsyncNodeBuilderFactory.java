package kd.ai.gai.core.flow.build.async;

import java.util.Map;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.flow.flow.core.NodeBuilder;

/**
 * Result maps are keyed by variable id. Callers add to and remove from the returned maps, so
 * implementations must return mutable maps.
 */
public interface IAsyncNodeBuilderFactory {

    /**
     * 构造异步节点
     */
    NodeBuilder buildAsyncNode(NodeBuilder nodeBuilder, Context context, Flow gaiFlow, Action action);

    /**
     * 获取异步输入值的变量Id
     * <p>
     *     包含上下文依赖的变量id.
     *     上下文：用于多分支问题，条件节点运行
     * </p>
     * @param gaiFlow 流程
     * @param action 节点
     */
    Map<String, DependencyVariable> getAsyncInputVariableIds(Flow gaiFlow, Action action);

    /**
     * 获取异步输出的变量Id
     * @param gaiFlow 流程
     * @param action 节点
     */
    Map<String, DependencyVariable> getAsyncOutputVariableIds(Flow gaiFlow, Action action);
}
