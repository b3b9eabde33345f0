package kd.ai.gai.core.flow.build;

import java.util.List;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.flow.biz.NodeApplicationFactory;
import kd.ai.gai.core.flow.build.async.IAsyncNodeBuilderFactory;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.flow.flow.core.BlockBuilder;
import kd.ai.gai.flow.flow.core.NodeBuilder;
import kd.ai.gai.flow.flow.core.plugin.Listener;

/**
 * @description 节点构造工厂
 */
public interface INodeBuilderFactory extends IAsyncNodeBuilderFactory {
    /**
     * 构建节点
     *
     * @param flowBuilder 流构建器
     * @param context     执行上下文
     * @param gaiFlow     流对象
     * @param action      动作
     * @return 节点构建器
     */
    NodeBuilder buildNode(BlockBuilder flowBuilder, Context context, Flow gaiFlow, Action action);

    /**
     * 获取父级参数定义
     *
     * @param action 动作
     * @return 参数定义：包含父级
     */
    List<ParamDefinition> getParentScopeDefinitions(Action action);

    /**
     * 获取当前级参数定义
     *
     * @param action 动作
     * @return 参数定义
     */
    List<ParamDefinition> getCurrentScopeDefinitions(Action action);

    /**
     * create listener
     *
     * @param context 执行上下文
     * @param gaiFlow 流对象
     * @param action  动作
     * @return listener
     */
    default Listener getListener(Context context, Flow gaiFlow, Action action) {
        // The default listener is the node application resolved for this action, so each node's
        // runtime behaviour comes from NodeApplicationFactory. Implementations override this to
        // attach a different listener.
        return NodeApplicationFactory.getNodeApplication(context, gaiFlow, action);
    }


}
