/*
 * Builds the default engine node for a flow action. It creates a child node under the parent block
 * and, when NodeApplicationFactory returns an application, attaches that application with the
 * action's callback and await handlers. It also reports the action's output params as the parent
 * scope and its input params as the node's own scope. Subclasses change only the node id through
 * createNodeId, which buildNode calls first.
 */
package kd.ai.gai.core.flow.build.impl;

import java.util.List;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.BatchAction;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.flow.biz.NodeApplicationFactory;
import kd.ai.gai.core.flow.biz.NodeAwaitFactory;
import kd.ai.gai.core.flow.biz.NodeCallBackFactory;
import kd.ai.gai.core.flow.build.async.AbstractAsyncNodeBuilderFactory;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.flow.flow.core.BlockBuilder;
import kd.ai.gai.flow.flow.core.NodeBuilder;
import kd.ai.gai.flow.flow.core.plugin.Application;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class BasicNodeBuilderFactory extends AbstractAsyncNodeBuilderFactory {
    private static final Log logger = LogFactory.getLog(BasicNodeBuilderFactory.class);

    /**
     * The id is the action's numeric id as text, so action 17 gives "17";
     * BatchModeNodeBuilderFactory overrides this to give "17.innerNode".
     */
    protected String createNodeId(Action action) {
        return String.valueOf(action.getId());
    }

    @Override
    public NodeBuilder buildNode(BlockBuilder parent, Context context, Flow gaiFlow, Action action) {
        try {
            String nodeId = createNodeId(action);
            // The node is added to the parent before the application lookup, so an action with no
            // application still gets a bare node, which is returned as is.
            NodeBuilder nodeBuilder = parent.node(nodeId, action.getName());
            Application nodeApplication = NodeApplicationFactory.getNodeApplication(context, gaiFlow, action);
            if (nodeApplication == null) {
                return nodeBuilder;
            }
            nodeBuilder.biz(nodeApplication, NodeCallBackFactory.getCallBack(context, gaiFlow, action), NodeAwaitFactory.getAwait(context, gaiFlow, action));
            return nodeBuilder;
        } catch (Exception ex) {
            logger.error(ex);
            throw ex;
        }
    }

    @Override
    public List<ParamDefinition> getParentScopeDefinitions(Action action) {
        return action.getOutputParams();
    }

    @Override
    public List<ParamDefinition> getCurrentScopeDefinitions(Action action) {
        // A batch action's own scope is the param group it names as its input group, not
        // getInputParams.
        if (action instanceof BatchAction) {
            return action.getParamByGroup(((BatchAction) action).getInputParamGroup());
        }
        return action.getInputParams();
    }

}
