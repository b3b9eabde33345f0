/*
 * Carries a user's stop request to the engine with three independent ways to identify what to
 * stop: the model task, the flow and the SSE request trace.
 */
package kd.ai.gai.core.engine.message;

import kd.ai.gai.core.engine.Message;

/**
 * The user stops the current answer (StopStreamHandler). taskId names the model task to stop,
 * flowId the running flow (0: the context's current flow), sseRequestTraceId the SSE request
 * whose iterator is to be closed.
 */
public class StopStreamMessage extends Message {

    private static final long serialVersionUID = 1L;

    private String taskId;
    /**
     * Left unset, it reads 0, the value that selects the context's current flow, so callers need
     * not set it in that case.
     */
    private long flowId;
    private String sseRequestTraceId;

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public long getFlowId() {
        return flowId;
    }

    public void setFlowId(long flowId) {
        this.flowId = flowId;
    }

    public String getSseRequestTraceId() {
        return sseRequestTraceId;
    }

    public void setSseRequestTraceId(String sseRequestTraceId) {
        this.sseRequestTraceId = sseRequestTraceId;
    }
}
