/*
 * Carries one chat message or stream piece to the client: ids for the session, task and flow, the
 * text itself, and flags that say how to merge it with the previous message. Every field is set
 * through setters after the no-arg constructor, and the booleans and index default to false and 0.
 * Nothing here stops replaceLast and concatLast from both being true at once.
 */
package kd.ai.gai.core.domain.vo;

import java.io.Serializable;
import java.util.List;

import kd.ai.gai.core.domain.llm.LLMSearchInfo;

/**
 * 对话消息数据（chat/think_chat 动作的 data）：id 为会话的 chatSessionId；index 为流式片段序号；
 * replaceLast/concatLast 表示替换或拼接上一条消息；searchInfo 为联网搜索的参考信息。
 */
public class ChatData implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String taskId;
    private String flowId;
    /**
     * The index is primitive, so the first piece and an unset index both read as 0.
     */
    private int index;
    private boolean stream;
    private String message;
    /**
     * The type name is free text, and no values are checked here.
     */
    private String multiMessageType;
    private boolean replaceLast;
    private boolean concatLast;
    /**
     * The list starts null; no empty list is created here.
     */
    private List<LLMSearchInfo> searchInfo;
    private String chatTraceId;
    /**
     * This flag is false by default and becomes true only through its setter.
     */
    private boolean enableReportEdit;

    public ChatData() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getFlowId() {
        return flowId;
    }

    public void setFlowId(String flowId) {
        this.flowId = flowId;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public boolean isStream() {
        return stream;
    }

    public void setStream(boolean stream) {
        this.stream = stream;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMultiMessageType() {
        return multiMessageType;
    }

    public void setMultiMessageType(String multiMessageType) {
        this.multiMessageType = multiMessageType;
    }

    public boolean isReplaceLast() {
        return replaceLast;
    }

    public void setReplaceLast(boolean replaceLast) {
        this.replaceLast = replaceLast;
    }

    public boolean isConcatLast() {
        return concatLast;
    }

    public void setConcatLast(boolean concatLast) {
        this.concatLast = concatLast;
    }

    public List<LLMSearchInfo> getSearchInfo() {
        return searchInfo;
    }

    public void setSearchInfo(List<LLMSearchInfo> searchInfo) {
        this.searchInfo = searchInfo;
    }

    public String getChatTraceId() {
        return chatTraceId;
    }

    public void setChatTraceId(String chatTraceId) {
        this.chatTraceId = chatTraceId;
    }

    public boolean isEnableReportEdit() {
        return enableReportEdit;
    }

    public void setEnableReportEdit(boolean enableReportEdit) {
        this.enableReportEdit = enableReportEdit;
    }
}
