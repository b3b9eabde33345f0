/*
 * Plain bean naming the finished node that a legacy flow continues after.
 */
package kd.ai.gai.core.engine.message;

import kd.ai.gai.core.engine.Message;

/**
 * Asks the legacy flow stepper (FlowNextHandler) to go on from a node that has finished: the
 * nodes after it run until one waits for a callback or the flow ends.
 */
public class FlowNextMessage extends Message {

    private static final long serialVersionUID = 1L;

    private long flowId;
    private int nodeId;

    /**
     * No-arg constructor for deserialization and setter-based filling.
     */
    public FlowNextMessage() {
    }

    /**
     * Builds the request in one step; the session id is stored through the inherited setter.
     */
    public FlowNextMessage(String chatSessionId, long flowId, int nodeId) {
        setChatSessionId(chatSessionId);
        this.flowId = flowId;
        this.nodeId = nodeId;
    }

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
}
