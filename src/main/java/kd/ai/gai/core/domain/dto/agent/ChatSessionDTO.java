/*
 * Holds one chat session as shown to clients: its chatSessionId and record key, the assistant,
 * title, owner and operator, the last user message, three times, a tag and a report-edit flag. All
 * ids and times are strings; clientType is the only boxed Long and enableReportEdit the only
 * primitive boolean. Nothing is parsed or checked.
 */
package kd.ai.gai.core.domain.dto.agent;

import java.io.Serializable;

/**
 * 会话（gai_chat_session 记录）。id 为 chatSessionId，sessionId 为记录主键的文本形式。
 */
public class ChatSessionDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String sessionId;
    private String assistantId;
    private String title;
    private String userId;
    /**
     * Boxed Long, so an unknown client type stays null instead of becoming 0.
     */
    private Long clientType;
    private String opUserName;
    /**
     * The last user message and its time are separate fields set independently, so nothing here
     * keeps them consistent with each other.
     */
    private String lastUserMessage;
    private String lastMessageTime;
    private String createTime;
    private String modifyTime;
    private String tag;
    /**
     * Primitive boolean, so a session built without setting it reports false.
     */
    private boolean enableReportEdit;

    public ChatSessionDTO() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getAssistantId() {
        return assistantId;
    }

    public void setAssistantId(String assistantId) {
        this.assistantId = assistantId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public Long getClientType() {
        return clientType;
    }

    public void setClientType(Long clientType) {
        this.clientType = clientType;
    }

    public String getOpUserName() {
        return opUserName;
    }

    public void setOpUserName(String opUserName) {
        this.opUserName = opUserName;
    }

    public String getLastUserMessage() {
        return lastUserMessage;
    }

    public void setLastUserMessage(String lastUserMessage) {
        this.lastUserMessage = lastUserMessage;
    }

    public String getLastMessageTime() {
        return lastMessageTime;
    }

    public void setLastMessageTime(String lastMessageTime) {
        this.lastMessageTime = lastMessageTime;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(String modifyTime) {
        this.modifyTime = modifyTime;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public boolean isEnableReportEdit() {
        return enableReportEdit;
    }

    public void setEnableReportEdit(boolean enableReportEdit) {
        this.enableReportEdit = enableReportEdit;
    }
}
