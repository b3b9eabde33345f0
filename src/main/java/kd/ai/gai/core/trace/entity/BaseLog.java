/*
 * Carries the data recorded for one traced call step: session, trace and user identifiers, cloud
 * and app ids, step type, model name, process and node ids, tags, metadata, token count and
 * creation time, plus a monitor trace id and prompt, assistant and agent ids. It is a plain
 * mutable bean: each field is read and written only through its own getter and setter, with no
 * validation, defaults or derived values. EventLog and StepLog extend it and add their own fields,
 * so every field here is shared by both kinds of log.
 */
package kd.ai.gai.core.trace.entity;

import java.util.Date;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 对一次调用记录,进行记录,包括调用步骤等信息

 */
@ApiModel
public class BaseLog {
    // 对话记录的sessionid，前端会给一个，每个chatSession，会有多条记录
    private String chatSessionId;
    /**
     * Identifiers use boxed Long so that null can stand for an unset value, unlike the primitive
     * ids in BaseLogResult, which default to 0.
     */
    @ApiParam(value = "session id", example = "0",required = false)
    private Long sessionId;
    @ApiParam(value = "trace id", example = "0",required = false)
    private Long traceId;
    @ApiParam(value = "user id", example = "1726852733228639232",required = false)
    private Long userId;
    @ApiParam(value = "cloud id", example = "ai",required = false)
    private String cloudId;
    @ApiParam(value = "business app", example = "gai",required = false)
    private String appId;
    /**
     * The only field whose ApiParam marks it required; this class does not check it, and a BaseLog
     * built by either constructor leaves it null until setStepType is called.
     */
    @ApiParam(value = "step type, e.g. vector-retrieval, embedding, generation", example = "embedding",required = true)
    private String stepType;
    @ApiParam(value = "model name", example = "KINGDEE_FINANCE_GPT",required = false)
    private String modelName;
    @ApiParam(value = "gpt task id", example = "0",required = false)
    private Long gptProcessId;
    @ApiParam(value = "gpt task process node id", example = "0",required = false)
    private Long gptProcessNodeId;
    /**
     * Tags and metadata are stored as opaque strings; nothing here parses or checks their format.
     */
    @ApiParam(value = "tags", example = "",required = false)
    private String tags;
    @ApiParam(value = "metadata", example = "",required = false)
    private String metadata;
    /**
     * Boxed Integer, so null means no token count was set, which is distinct from a count of zero.
     */
    @ApiParam(value = "token count", example = "0",required = false)
    private Integer totalToken;
    /**
     * Fields from here on carry no ApiParam metadata, and neither constructor sets them.
     */
    private Date createTime;

    // 监控服务定义的traceid,每次请求都有唯一性
    private String monitorTraceId;
    /**
     * Prompt, assistant and agent ids are independent nullable values; none has to be set together
     * with another.
     */
    private Long promptId;
    private Long assistantId;
    private Long agentId;
    public Long getAssistantId() {
        return assistantId;
    }
    public void setAssistantId(Long assistantId) {
        this.assistantId = assistantId;
    }

    public Long getAgentId() {
        return agentId;
    }
    public void setAgentId(Long agentId) {
        this.agentId = agentId;
    }

    public Long getPromptId() {
        return promptId;
    }

    public void setPromptId(Long promptId) {
        this.promptId = promptId;
    }
    public String getMonitorTraceId() {
        return monitorTraceId;
    }

    public void setMonitorTraceId(String monitorTraceId) {
        this.monitorTraceId = monitorTraceId;
    }

    /**
     * Leaves every field null; values are then filled in through the setters.
     */
    public BaseLog() {
    }

    /**
     * Sets only the five identity fields; step type, model, counts, times and the remaining ids
     * stay null.
     */
    public BaseLog(Long sessionId, Long traceId, Long userId, String cloudId, String appId) {
        this.sessionId = sessionId;
        this.traceId = traceId;
        this.userId = userId;
        this.cloudId = cloudId;
        this.appId = appId;
    }

    // 对话记录的sessionid，前端会给一个，每个chatSession，会有多条记录
    public String getChatSessionId() {
        return chatSessionId;
    }

    public void setChatSessionId(String chatSessionId) {
        this.chatSessionId = chatSessionId;
    }

    public Long getSessionId() {
        return sessionId;
    }

    public void setSessionId(Long sessionId) {
        this.sessionId = sessionId;
    }



    public Long getTraceId() {
        return traceId;
    }

    public void setTraceId(Long traceId) {
        this.traceId = traceId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getStepType() {
        return stepType;
    }

    public void setStepType(String stepType) {
        this.stepType = stepType;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public Long getGptProcessId() {
        return gptProcessId;
    }

    public void setGptProcessId(Long gptProcessId) {
        this.gptProcessId = gptProcessId;
    }

    public Long getGptProcessNodeId() {
        return gptProcessNodeId;
    }

    public void setGptProcessNodeId(Long gptProcessNodeId) {
        this.gptProcessNodeId = gptProcessNodeId;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public String getMetadata() {
        return metadata;
    }

    public void setMetadata(String metadata) {
        this.metadata = metadata;
    }

    public Integer getTotalToken() {
        return totalToken;
    }

    public void setTotalToken(Integer totalToken) {
        this.totalToken = totalToken;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }
}
