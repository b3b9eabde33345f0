/*
 * Holds the assistant message of one run in an API conversation: the session, trace, run and
 * message ids, the reply and thought text, and a creation time. All values are strings, including
 * the ids and the time, and none is parsed or checked here.
 */
package kd.ai.gai.core.domain.dto.agent;

import java.io.Serializable;

/**
 * 通过 API 对话时，一次运行（run）的助手消息：回调微服务时交给业务方的消息内容。
 */
public class ApiChatMessageDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String chatSessionId;
    private String chatTraceId;
    private String runId;
    private String messageId;
    // 助手回复内容
    private String message;
    // 思考内容
    private String thought;
    /**
     * Kept as text; its format is whatever the writer set, because this class does no parsing.
     */
    private String createTime;

    public ApiChatMessageDTO() {
    }

    public String getChatSessionId() {
        return chatSessionId;
    }

    public void setChatSessionId(String chatSessionId) {
        this.chatSessionId = chatSessionId;
    }

    public String getChatTraceId() {
        return chatTraceId;
    }

    public void setChatTraceId(String chatTraceId) {
        this.chatTraceId = chatTraceId;
    }

    public String getRunId() {
        return runId;
    }

    public void setRunId(String runId) {
        this.runId = runId;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getThought() {
        return thought;
    }

    public void setThought(String thought) {
        this.thought = thought;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }
}
