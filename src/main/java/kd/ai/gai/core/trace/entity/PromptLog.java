/*
 * Describes the prompt-building step of one model call as a StepLog of type GPT_PROMPT. The
 * prompt's id, number and text plus the chunks JSON become the step input, and the request body
 * sent to the model service becomes the step output. taskId, flowId and nodeId are kept beside the
 * step; TraceUtil.saveTraceStepsLog reads them to build the metadata and to link the step to the
 * flow's process.
 */
package kd.ai.gai.core.trace.entity;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.ai.gai.core.domain.dto.Prompt;
import kd.ai.gai.core.engine.message.llmcallback.LLMParsedMessage;
import kd.ai.gai.core.trace.constant.Constant;

/**
 * 一次大模型调用的提示词组装步骤：提示词、用到的知识分段、发给模型服务的请求体以及起止时间。
 */
public class PromptLog extends StepLog {

    private String taskId;
    private String serviceNumber;
    private long flowId;
    private int nodeId;

    public PromptLog() {
        setStepType(Constant.StepType.GPT_PROMPT.getType());
    }

    public PromptLog(String taskId, String chatSessionId, long traceId, String serviceNumber, String chunksJson,
                     String llmParamJson, long flowId, int nodeId, Prompt prompt, long start, long end) {
        // Runs the no-argument constructor first, so the step type is set before the fields below.
        this();
        this.taskId = taskId;
        this.serviceNumber = serviceNumber;
        this.flowId = flowId;
        this.nodeId = nodeId;
        setChatSessionId(chatSessionId);
        setTraceId(traceId);
        // Here the service number doubles as the model name.
        setModelName(serviceNumber);
        // Node id 0 means the call did not come from a flow node, so the process node id stays
        // unset.
        if (nodeId != 0) {
            setGptProcessNodeId((long) nodeId);
        }
        // An ordered JSONObject keeps the keys in insertion order: promptId, promptNumber, prompt,
        // chunks. "chunks" is always present, even without a prompt.
        JSONObject input = new JSONObject(true);
        if (prompt != null) {
            setPromptId(prompt.getId());
            input.put("promptId", prompt.getId());
            input.put("promptNumber", prompt.getNumber());
            input.put("prompt", prompt.getPrompt());
        }
        // chunksJson is stored as a string value, so it appears escaped inside the input text
        // rather than as nested JSON.
        input.put("chunks", chunksJson);
        setStepInput(input.toJSONString());
        setStepOutput(llmParamJson);
        // Non-positive timestamps leave the begin and finish times null instead of recording an
        // epoch-zero date.
        setStepBeginTime(start > 0 ? new Date(start) : null);
        setStepFinishTime(end > 0 ? new Date(end) : null);
    }

    /**
     * Flow and node ids are taken from the callback message of the call (0 without one).
     */
    public PromptLog(String taskId, String chatSessionId, long traceId, String serviceNumber, String chunksJson,
                     String llmParamJson, LLMParsedMessage callbackMessage, Prompt prompt, long start, long end) {
        this(taskId, chatSessionId, traceId, serviceNumber, chunksJson, llmParamJson,
                callbackMessage == null ? 0L : callbackMessage.getFlowId(),
                callbackMessage == null ? 0 : callbackMessage.getNodeId(), prompt, start, end);
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getServiceNumber() {
        return serviceNumber;
    }

    public void setServiceNumber(String serviceNumber) {
        this.serviceNumber = serviceNumber;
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
