/*
 * Plain bean telling EndFlowHandler which flow to end and whether it ends with an error.
 */
package kd.ai.gai.core.engine.message;

import kd.ai.gai.core.engine.Message;
import kd.bos.exception.ErrorCode;

/**
 * Ends a flow instance (EndFlowHandler): normally, when the flow reached its end node, or with
 * an error, which then becomes the flow's result.
 */
public class EndFlowMessage extends Message {

    private static final long serialVersionUID = 1L;

    private long flowId;
    /**
     * error and errorCode are separate fields; the constructor stores both as given without
     * checking that they agree.
     */
    private boolean error;
    private ErrorCode errorCode;

    /**
     * No-arg constructor for bean-style creation and deserialization.
     */
    public EndFlowMessage() {
    }

    /**
     * Builds the message in one step; the session id goes through the inherited setter.
     */
    public EndFlowMessage(String chatSessionId, long flowId, boolean error, ErrorCode errorCode) {
        setChatSessionId(chatSessionId);
        this.flowId = flowId;
        this.error = error;
        this.errorCode = errorCode;
    }

    public long getFlowId() {
        return flowId;
    }

    public void setFlowId(long flowId) {
        this.flowId = flowId;
    }

    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }
}
