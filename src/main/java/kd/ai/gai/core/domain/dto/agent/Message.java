/*
 * Maps one gai_chat_message row. The message is tied to its session twice, by the Long key
 * sessionId and by the String chatSessionId, and to the run and step that produced it by runId and
 * runStepId. The content, the model's thinking and the configuration are kept in separate text
 * fields. Every field is boxed or a String, so a freshly built instance has all values null and
 * callers must set or null-check each one.
 */
package kd.ai.gai.core.domain.dto.agent;

import java.io.Serializable;

/**
 * 会话消息记录（gai_chat_message）：所属会话、运行、步骤、类型、内容、技能及状态。
 * Ids are the record keys (Long); type is the id of ChatMessageTypeEnum.
 */
public class Message implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Boxed, like every id here, so unboxing an unset value throws NullPointerException.
     */
    private Long messageId;
    private Long sessionId;
    private String chatSessionId;
    private Long runId;
    private Long runStepId;
    private Long type;
    // 消息内容
    private String contentTag;
    // 思考内容
    private String thought;
    // 消息配置 JSON
    private String configTag;
    private Long assistantId;
    private Long skillId;
    private String skillType;
    private String skillSrc;
    private String msgStatus;
    private String chatTraceId;
    private Long traceId;
    private String enable;

    public Message() {
    }

    public Long getMessageId() {
        return messageId;
    }

    public void setMessageId(Long messageId) {
        this.messageId = messageId;
    }

    public Long getSessionId() {
        return sessionId;
    }

    public void setSessionId(Long sessionId) {
        this.sessionId = sessionId;
    }

    public String getChatSessionId() {
        return chatSessionId;
    }

    public void setChatSessionId(String chatSessionId) {
        this.chatSessionId = chatSessionId;
    }

    public Long getRunId() {
        return runId;
    }

    public void setRunId(Long runId) {
        this.runId = runId;
    }

    public Long getRunStepId() {
        return runStepId;
    }

    public void setRunStepId(Long runStepId) {
        this.runStepId = runStepId;
    }

    public Long getType() {
        return type;
    }

    public void setType(Long type) {
        this.type = type;
    }

    /**
     * The message body text, kept apart from thought so the thinking can be stored or shown
     * separately from the answer.
     */
    public String getContentTag() {
        return contentTag;
    }

    public void setContentTag(String contentTag) {
        this.contentTag = contentTag;
    }

    public String getThought() {
        return thought;
    }

    public void setThought(String thought) {
        this.thought = thought;
    }

    /**
     * Configuration as JSON text, such as the string MessageConfig.toString produces. It is not
     * parsed here, so malformed text is only caught by whoever reads it.
     */
    public String getConfigTag() {
        return configTag;
    }

    public void setConfigTag(String configTag) {
        this.configTag = configTag;
    }

    public Long getAssistantId() {
        return assistantId;
    }

    public void setAssistantId(Long assistantId) {
        this.assistantId = assistantId;
    }

    public Long getSkillId() {
        return skillId;
    }

    public void setSkillId(Long skillId) {
        this.skillId = skillId;
    }

    public String getSkillType() {
        return skillType;
    }

    public void setSkillType(String skillType) {
        this.skillType = skillType;
    }

    public String getSkillSrc() {
        return skillSrc;
    }

    public void setSkillSrc(String skillSrc) {
        this.skillSrc = skillSrc;
    }

    public String getMsgStatus() {
        return msgStatus;
    }

    public void setMsgStatus(String msgStatus) {
        this.msgStatus = msgStatus;
    }

    /**
     * chatTraceId (a String) and traceId (a Long) are independent fields; setting one does not
     * fill in the other.
     */
    public String getChatTraceId() {
        return chatTraceId;
    }

    public void setChatTraceId(String chatTraceId) {
        this.chatTraceId = chatTraceId;
    }

    public Long getTraceId() {
        return traceId;
    }

    public void setTraceId(Long traceId) {
        this.traceId = traceId;
    }

    public String getEnable() {
        return enable;
    }

    public void setEnable(String enable) {
        this.enable = enable;
    }
}
