/*
 * Serializable bean that carries a chat session id, a flow id, an int node id and a ResumePoint
 * together, each with a plain getter and setter. When the object is serialized, the ResumePoint it
 * holds must itself be serializable.
 */
package kd.ai.gai.core.engine;

import java.io.Serializable;

import kd.ai.gai.flow.flow.core.i.runtime.ResumePoint;

public class ActionCallbackMessage implements Serializable {
    private String chatSessionId;

    private long flowId;

    private int nodeId;

    private ResumePoint resumePoint;

    public String getChatSessionId() {
        return chatSessionId;
    }

    public void setChatSessionId(String chatSessionId) {
        this.chatSessionId = chatSessionId;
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

    public ResumePoint getResumePoint() {
        return resumePoint;
    }

    public void setResumePoint(ResumePoint resumePoint) {
        this.resumePoint = resumePoint;
    }
}
