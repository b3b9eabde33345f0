/*
 * Tracks one node of a round and every execution recorded for it, as a list of node id and
 * execution id pairs kept in the order they were appended. getNodeExecutionCount derives its count
 * from the largest execution id, not from the size of the list.
 */
package kd.ai.gai.core.flow.var.round.model;

import java.util.LinkedList;
import java.util.List;

/**
 * 执行轮次的节点元数据
 */
public class RoundNodeMeta {
    private String nodeId;
    private String parentNodeId;
    private List<NodeExecutionMeta> nodeExecutionMetas = new LinkedList<>();

    public RoundNodeMeta() {

    }

    /**
     * The second argument is stored as parentNodeId.
     */
    public RoundNodeMeta(String nodeId, String blockNodeId) {
        this();
        this.nodeId = nodeId;
        this.parentNodeId = blockNodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public void setParentNodeId(String parentNodeId) {
        this.parentNodeId = parentNodeId;
    }

    public void appendNodeExecutionMeta(int executionId) {
        // Copies the current nodeId into the entry, so a later setNodeId leaves entries already
        // added unchanged.
        nodeExecutionMetas.add(new NodeExecutionMeta(nodeId, executionId));
    }

    public List<NodeExecutionMeta> getNodeExecutionMetas() {
        return nodeExecutionMetas;
    }

    public int getNodeExecutionCount() {
        // The count is the largest id plus one, so ids 0, 1, 2 give 3 and a lone id 4 gives 5. An
        // empty list also gives 1, because the search starts from 0.
        return getMaxExecutionId() + 1;// 执行ID从0开始计数
    }

    private int getMaxExecutionId() {
        int maxExecutionId = 0;
        for (NodeExecutionMeta executionMeta : nodeExecutionMetas) {
            if (executionMeta.getExecutionId() > maxExecutionId) {
                maxExecutionId = executionMeta.getExecutionId();
            }
        }
        return maxExecutionId;
    }

    public String getParentNodeId() {
        return parentNodeId;
    }

    public String getNodeId() {
        return nodeId;
    }

    public static class NodeExecutionMeta {
        private String nodeId;
        private int executionId;

        public NodeExecutionMeta(String nodeId, int executionId) {
            this.nodeId = nodeId;
            this.executionId = executionId;
        }

        public void setNodeId(String nodeId) {
            this.nodeId = nodeId;
        }

        public void setExecutionId(int executionId) {
            this.executionId = executionId;
        }

        public String getNodeId() {
            return nodeId;
        }

        public int getExecutionId() {
            return executionId;
        }
    }
}
