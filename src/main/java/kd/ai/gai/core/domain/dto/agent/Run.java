/*
 * Records one agent run. It points back to its chat session by chatSessionId and to the user
 * message that started it by messageId, and RunStep records point at it through their runId.
 */
package kd.ai.gai.core.domain.dto.agent;

import java.io.Serializable;

/**
 * 智能体的一次运行（gai_run）：触发的用户消息、运行状态与元数据。
 */
public class Run implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long runId;
    private String chatSessionId;
    private Long messageId;
    private String runStatus;
    private String metadataTag;

    public Run() {
    }

    public Long getRunId() {
        return runId;
    }

    public void setRunId(Long runId) {
        this.runId = runId;
    }

    public String getChatSessionId() {
        return chatSessionId;
    }

    public void setChatSessionId(String chatSessionId) {
        this.chatSessionId = chatSessionId;
    }

    public Long getMessageId() {
        return messageId;
    }

    public void setMessageId(Long messageId) {
        this.messageId = messageId;
    }

    public String getRunStatus() {
        return runStatus;
    }

    public void setRunStatus(String runStatus) {
        this.runStatus = runStatus;
    }

    /**
     * Metadata is kept as text and not parsed here, so its format is set by whoever writes and
     * reads it.
     */
    public String getMetadataTag() {
        return metadataTag;
    }

    public void setMetadataTag(String metadataTag) {
        this.metadataTag = metadataTag;
    }
}
