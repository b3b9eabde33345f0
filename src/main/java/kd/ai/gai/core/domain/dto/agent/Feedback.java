/*
 * Carries one like or dislike on an answer from the client, together with whether it is being
 * submitted or withdrawn. Every field is plain state with no checks, so the valid value ranges
 * come from callers.
 */
package kd.ai.gai.core.domain.dto.agent;

import java.io.Serializable;

import kd.ai.gai.core.enuz.agent.EnableEnum;

/**
 * 用户对一次回答的反馈（点赞/点踩）。id 为 chatSessionId；opType 为操作：YES 的 key 表示提交，NO 的 key 表示取消。
 */
public class Feedback implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String feedbackId;
    /**
     * Primitive, so an unset type reads as 0 rather than null.
     */
    private int type;
    private String contentType;
    private String content;
    private String chatTraceId;
    /**
     * Defaults to the YES key, so a Feedback built without setOpType counts as submitting the
     * reaction; only an explicit NO key withdraws it.
     */
    private int opType = EnableEnum.YES.getKey();

    public Feedback() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFeedbackId() {
        return feedbackId;
    }

    public void setFeedbackId(String feedbackId) {
        this.feedbackId = feedbackId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getChatTraceId() {
        return chatTraceId;
    }

    public void setChatTraceId(String chatTraceId) {
        this.chatTraceId = chatTraceId;
    }

    public int getOpType() {
        return opType;
    }

    public void setOpType(int opType) {
        this.opType = opType;
    }
}
