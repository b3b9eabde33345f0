/*
 * Request body for user feedback on a chat answer. It records who gave the feedback (phone, user
 * name) and which assistant, session, monitor trace and message it concerns. It also names the
 * process or agent involved and holds the feedback itself as a like value, a feed type and free
 * text. The class has plain accessors and validates nothing.
 */
package kd.ai.gai.core.domain.dto;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class FeedParams {
    @ApiParam(value = "phone", example = "17299999999", required = true)
    private String phone;

    @ApiParam(value = "userName", example = "Li Ming", required = true)
    private String userName;

    /**
     * Primitive long, so a missing value reads as 0 rather than null.
     */
    @ApiParam(value = "assistantId", example = "20001", required = true)
    private long assistantId;

    @ApiParam(value = "chatSessionId", example = "4db5298160c544b7b7e9474298a7bfac", required = true)
    private String chatSessionId;

    @ApiParam(value = "monitorTraceId", example = "160c544b7b7", required = true)
    private String monitorTraceId;

    @ApiParam(value = "messageId", example = "4db5298160c544b7b7e9474298a7bfac", required = true)
    private String messageId;


    /**
     * The API parameter name is all lower-case "feedbacksource", while the field is
     * feedbackSource.
     */
    @ApiParam(value = "feedbacksource", example = "Cosmic App", required = true)
    private String feedbackSource;

    /**
     * Held as a long; the example 2035154476326733824 exceeds the int range but fits in a long,
     * and a missing value reads as 0.
     */
    @ApiParam(value = "processId", example = "2035154476326733824", required = true)
    private long processId;

    /**
     * Unlike processId, the agent id is kept as a String, so it can be null and compares as text.
     */
    @ApiParam(value = "agentId", example = "2035154476326733824", required = true)
    private String agentId;


    /**
     * Free-text comment on the answer, separate from feedContent below.
     */
    @ApiParam(value = "message", example = "This answer is correct.", required = true)
    private String message;

    /**
     * Primitive int with example 1; an absent value defaults to 0, so 0 cannot be told apart from
     * "not sent".
     */
    @ApiParam(value = "like", example = "1", required = true)
    private int like;

    /**
     * The example joins two feed types with a slash, "suggestion/ask".
     */
    @ApiParam(value = "feedType", example = "suggestion/ask", required = true)
    private String feedType;

    /**
     * Text giving the reason behind the feedback, paired with feedType.
     */
    @ApiParam(value = "feedContent", example = "Response content is not factual", required = true)
    private String feedContent;


    public FeedParams() {
    }


    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public long getAssistantId() {
        return assistantId;
    }

    public void setAssistantId(long assistantId) {
        this.assistantId = assistantId;
    }

    public String getFeedbackSource() {
        return feedbackSource;
    }

    public void setFeedbackSource(String feedbackSource) {
        this.feedbackSource = feedbackSource;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getFeedType() {
        return feedType;
    }

    public void setFeedType(String feedType) {
        this.feedType = feedType;
    }

    public String getFeedContent() {
        return feedContent;
    }

    public void setFeedContent(String feedContent) {
        this.feedContent = feedContent;
    }

    public String getChatSessionId() {
        return chatSessionId;
    }

    public void setChatSessionId(String chatSessionId) {
        this.chatSessionId = chatSessionId;
    }

    public String getMonitorTraceId() {
        return monitorTraceId;
    }

    public void setMonitorTraceId(String monitorTraceId) {
        this.monitorTraceId = monitorTraceId;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public long getProcessId() {
        return processId;
    }

    public void setProcessId(long processId) {
        this.processId = processId;
    }

    public String getAgentId() {
        return agentId;
    }

    public void setAgentId(String agentId) {
        this.agentId = agentId;
    }

    public int getLike() {
        return like;
    }

    public void setLike(int like) {
        this.like = like;
    }
}
