/*
 * Carries a user's undo for one step of a running legacy flow, naming the flow and the node it
 * waits at.
 */
package kd.ai.gai.core.engine.message;

import kd.ai.gai.core.engine.Message;

/**
 * The user withdraws the step a legacy flow is waiting at (for example cancels an ask-user or a
 * confirm card): UndoHandler drops what the flow waits for and ends it without an error.
 */
public class UndoMessage extends Message {

    private static final long serialVersionUID = 1L;

    private long flowId;
    /**
     * Both ids are primitives, so unset ones read as 0.
     */
    private int nodeId;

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
