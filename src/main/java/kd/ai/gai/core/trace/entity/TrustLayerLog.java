/*
 * Describes the sensitive-word check before a model call as a StepLog of type GPT_TRUST_LAYER. The
 * constructor fills in the input and identity fields. The outcome and timing are set afterwards
 * through setErrorMsg, setStart and setEnd, so a log saved before those calls has no output or
 * times.
 */
package kd.ai.gai.core.trace.entity;

import java.util.Date;

import kd.ai.gai.core.domain.dto.Prompt;
import kd.ai.gai.core.trace.constant.Constant;

/**
 * 一次大模型调用前的敏感词审查步骤：审查的用户输入、结果（错误码与提示）以及起止时间。
 */
public class TrustLayerLog extends StepLog {

    private String taskId;
    private long flowId;
    private int nodeId;
    private String errorMsg;

    public TrustLayerLog() {
        setStepType(Constant.StepType.GPT_TRUST_LAYER.getType());
    }

    public TrustLayerLog(String chatSessionId, long traceId, String userInput, Prompt prompt, long flowId, int nodeId) {
        this();
        setChatSessionId(chatSessionId);
        setTraceId(traceId);
        setStepInput(userInput);
        this.flowId = flowId;
        this.nodeId = nodeId;
        // Node id 0 means the call is outside a flow node, so the process node id stays unset.
        if (nodeId != 0) {
            setGptProcessNodeId((long) nodeId);
        }
        if (prompt != null) {
            setPromptId(prompt.getId());
            // The model name comes from the prompt's service number, so without a prompt the step
            // has no model name.
            setModelName(prompt.getServiceNumber());
        }
    }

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

    public int getNodeId() {
        return nodeId;
    }

    public void setNodeId(int nodeId) {
        this.nodeId = nodeId;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    /**
     * The check's message is also the step's output.
     */
    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
        setStepOutput(errorMsg);
    }

    /**
     * Start of the check, in epoch milliseconds.
     */
    public void setStart(long start) {
        // Zero or a negative value leaves the begin time null; for example, setStart(0) records no
        // start.
        setStepBeginTime(start > 0 ? new Date(start) : null);
    }

    /**
     * End of the check, in epoch milliseconds.
     */
    public void setEnd(long end) {
        setStepFinishTime(end > 0 ? new Date(end) : null);
    }
}
