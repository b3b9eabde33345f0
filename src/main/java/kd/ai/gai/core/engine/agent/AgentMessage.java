/*
 * Serializable request bean extending Message with an Agent, input texts, run, flow, node and
 * message ids, and counters and flags for one agent turn. Every field is a plain mutable property
 * with no checks; primitives read as 0 or false until set, while runId and messageId stay null.
 */
package kd.ai.gai.core.engine.agent;

import kd.ai.gai.core.domain.dto.agent.Agent;
import kd.ai.gai.core.engine.Message;

/**
 * 一轮智能体对话的请求：智能体、用户输入、这一轮的运行与消息标识，以及流式输出、记忆条数等设置。
 * HandlerFactory 把它交给 AgentHandler；它随 AgentCallBackMessage 一起缓存，回调时据此找回同一智能体与规划方式。
 */
public class AgentMessage extends Message {

    private static final long serialVersionUID = 1L;

    /**
     * 运行主键的文本形式；为空时 AgentHandler 生成一个。
     */
    private String runId;

    /**
     * Null until set; the Agent is held by reference.
     */
    private Agent agent;

    private boolean stream;

    /**
     * Primitive long, so an unset flow id reads as 0.
     */
    private long flowId;

    /**
     * An int, so an unset node id reads as 0.
     */
    private int nodeId;

    /**
     * 交给规划器的输入（ReAct 模式带 "Question: " 前缀）。
     */
    private String userInput;

    /**
     * 用户的原始输入。
     */
    private String rawUserInput;

    /**
     * 预先分配的助手回复消息主键。
     */
    private long assistantMessageId;

    /**
     * 触发这一轮的用户消息主键。
     */
    private Long messageId;

    /**
     * 提示词带入的历史消息条数。
     */
    private int rememberCount;

    /**
     * 已重试的次数。
     */
    private int retries;

    /**
     * Reads 0 until set; the unit is whatever the setter's caller uses.
     */
    private long startTime;

    /**
     * 是否作为其他技能的工具被调用。
     */
    private boolean asTool;

    /**
     * Null until set, and it holds text, so any numeric use needs parsing.
     */
    public String getRunId() {
        return runId;
    }

    public void setRunId(String runId) {
        this.runId = runId;
    }

    /**
     * Returns the stored Agent reference itself.
     */
    public Agent getAgent() {
        return agent;
    }

    public void setAgent(Agent agent) {
        this.agent = agent;
    }

    public boolean isStream() {
        return stream;
    }

    public void setStream(boolean stream) {
        this.stream = stream;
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

    public String getUserInput() {
        return userInput;
    }

    public void setUserInput(String userInput) {
        this.userInput = userInput;
    }

    public String getRawUserInput() {
        return rawUserInput;
    }

    public void setRawUserInput(String rawUserInput) {
        this.rawUserInput = rawUserInput;
    }

    public long getAssistantMessageId() {
        return assistantMessageId;
    }

    public void setAssistantMessageId(long assistantMessageId) {
        this.assistantMessageId = assistantMessageId;
    }

    /**
     * Boxed Long, so it can be null, unlike getAssistantMessageId, which yields 0 when unset.
     */
    public Long getMessageId() {
        return messageId;
    }

    public void setMessageId(Long messageId) {
        this.messageId = messageId;
    }

    /**
     * Reads 0 until set; nothing here bounds it or rejects negatives.
     */
    public int getRememberCount() {
        return rememberCount;
    }

    public void setRememberCount(int rememberCount) {
        this.rememberCount = rememberCount;
    }

    /**
     * Starts at 0 and changes only through the setter; nothing here caps it.
     */
    public int getRetries() {
        return retries;
    }

    public void setRetries(int retries) {
        this.retries = retries;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public boolean isAsTool() {
        return asTool;
    }

    public void setAsTool(boolean asTool) {
        this.asTool = asTool;
    }
}
