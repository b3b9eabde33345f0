/*
 * Describes the knowledge-base vector retrieval before a model call as a StepLog of type
 * GPT_VECTOR_RETRIEVER. The retrieval question becomes the step input, and the hit chunks JSON
 * becomes the output. The searched knowledge-base ids are recorded as tags. taskId, flowId and
 * nodeId stay beside the step for TraceUtil.saveTraceStepsLog, which turns them into metadata and
 * the process link.
 */
package kd.ai.gai.core.trace.entity;

import com.alibaba.fastjson.JSON;

import java.util.Date;

import kd.ai.gai.core.domain.dto.Prompt;
import kd.ai.gai.core.engine.message.llmcallback.LLMParsedMessage;
import kd.ai.gai.core.trace.constant.Constant;

/**
 * 一次大模型调用前的知识库向量检索步骤：检索的问题、命中的分段（JSON）以及起止时间。
 */
public class VectorRetrieverLog extends StepLog {

    private String taskId;
    private long flowId;
    private int nodeId;

    public VectorRetrieverLog() {
        setStepType(Constant.StepType.GPT_VECTOR_RETRIEVER.getType());
    }

    public VectorRetrieverLog(String chatSessionId, long traceId, String userInput, String chunksJson,
                              long flowId, int nodeId, Prompt prompt, long start, long end) {
        this();
        setChatSessionId(chatSessionId);
        setTraceId(traceId);
        setStepInput(userInput);
        setStepOutput(chunksJson);
        this.flowId = flowId;
        this.nodeId = nodeId;
        // Node id 0 means no flow node, so the process node id is left unset.
        if (nodeId != 0) {
            setGptProcessNodeId((long) nodeId);
        }
        if (prompt != null) {
            setPromptId(prompt.getId());
            // The prompt's knowledge-base ids become the step tags as a JSON array text; a null or
            // empty list leaves the tags unset.
            if (prompt.getRepoIds() != null && !prompt.getRepoIds().isEmpty()) {
                setTags(JSON.toJSONString(prompt.getRepoIds()));
            }
        }
        // Non-positive timestamps leave the times null rather than recording epoch zero.
        setStepBeginTime(start > 0 ? new Date(start) : null);
        setStepFinishTime(end > 0 ? new Date(end) : null);
    }

    /**
     * Flow and node ids are taken from the callback message of the call (0 without one).
     */
    public VectorRetrieverLog(String chatSessionId, long traceId, String userInput, String chunksJson,
                              LLMParsedMessage callbackMessage, Prompt prompt, long start, long end) {
        // Without a callback the flow and node ids are 0, which in turn skips the process node id
        // in the main constructor.
        this(chatSessionId, traceId, userInput, chunksJson,
                callbackMessage == null ? 0L : callbackMessage.getFlowId(),
                callbackMessage == null ? 0 : callbackMessage.getNodeId(), prompt, start, end);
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
}
