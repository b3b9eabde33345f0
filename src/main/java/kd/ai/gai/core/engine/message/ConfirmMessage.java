/*
 * Plain bean for a confirm-card request from one flow node.
 */
package kd.ai.gai.core.engine.message;

import kd.ai.gai.core.engine.Message;

/**
 * Asks the user to confirm a step of a flow before it goes on (a confirm card with a title and a
 * text). The answer comes back as a ConfirmCallbackMessage.
 */
public class ConfirmMessage extends Message {

    private static final long serialVersionUID = 1L;

    /**
     * flowId and nodeId identify the waiting node, which the confirm answer must name again to
     * reach it.
     */
    private long flowId;
    private int nodeId;
    private String title;
    private String content;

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

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
