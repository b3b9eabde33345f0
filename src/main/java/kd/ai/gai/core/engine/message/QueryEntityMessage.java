/*
 * Carries a query-entity node's call from the flow engine to its handler, bundling the flow and
 * node ids with the node's QueryEntityConfig and a sync flag.
 */
package kd.ai.gai.core.engine.message;

import kd.ai.gai.core.engine.Message;
import kd.ai.gai.core.engine.flow.QueryEntityConfig;

/**
 * A query-entity node's call: the node's settings (model service, prompts, entity, variables)
 * and whether the model call is made synchronously (inside a parallel block).
 */
public class QueryEntityMessage extends Message {

    private static final long serialVersionUID = 1L;

    private long flowId;
    private int nodeId;
    private QueryEntityConfig queryEntityConfig;
    /**
     * False unless set, so by default the model call is not forced to be synchronous.
     */
    private boolean sync;

    public long getFlowId() {
        return flowId;
    }

    public void setFlowId(long flowId) {
        this.flowId = flowId;
    }

    public int getNodeId() {
        return nodeId;
    }

    public void setNodeId(int nodeId) {
        this.nodeId = nodeId;
    }

    public QueryEntityConfig getQueryEntityConfig() {
        return queryEntityConfig;
    }

    public void setQueryEntityConfig(QueryEntityConfig queryEntityConfig) {
        this.queryEntityConfig = queryEntityConfig;
    }

    public boolean isSync() {
        return sync;
    }

    public void setSync(boolean sync) {
        this.sync = sync;
    }
}
