/*
 * Plain bean for a flow failure report.
 */
package kd.ai.gai.core.engine.message;

import kd.ai.gai.core.engine.Message;
import kd.bos.exception.ErrorCode;

/**
 * Reports that a flow (or, with flowId 0, an agent turn outside a flow) failed. FlowErrorHandler
 * shows the error to the user and ends the flow with it. msg, when set, is the text shown;
 * otherwise the error code's message is.
 */
public class FlowErrorMessage extends Message {

    private static final long serialVersionUID = 1L;

    /**
     * A value of 0 here marks an agent turn outside any flow.
     */
    private long flowId;
    private int nodeId;
    private ErrorCode errorCode;
    /**
     * Left null to fall back to the error code's own message; errorCode is kept with the report
     * either way.
     */
    private String msg;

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

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
