/*
 * Carries one chat message as sent to the front end or listed in history. It holds ids for the
 * session, message, task, run, run step and assistant, the message type, stream and cancel flags,
 * the text and thought, annotations, config, feedback, trace and nested run-step messages. Ids are
 * kept as strings, and nothing is converted or checked. Lists and JSON objects are stored and
 * returned as the same references, so a caller that changes them changes the message.
 */
package kd.ai.gai.core.domain.dto.agent;

import java.io.Serializable;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import kd.ai.gai.core.domain.dto.agent.annotations.BaseAnnotation;
import kd.ai.gai.core.domain.vo.Skill;

/**
 * 会话消息（推送给前端、历史消息列表的元素）。id 为会话的 chatSessionId，sessionId 为会话记录的主键，
 * messageId/runId/runStepId 均为文本形式的长整数。
 */
public class ChatMessageDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String sessionId;
    private String messageId;
    private String taskId;
    private String runId;
    private String runStepId;
    private String assistantId;
    // ChatMessageTypeEnum 的 id
    private Long type;
    private boolean stream;
    private Skill skill;
    /**
     * Elements are typed as BaseAnnotation, so different subclasses of it can be mixed in one
     * list.
     */
    private List<BaseAnnotation> annotations;
    private String message;
    /**
     * index and seqNo are primitive ints that read 0 until set, so a position of 0 cannot be told
     * apart from an unset one.
     */
    private int index;
    private int seqNo;
    private String runStatus;
    private String thought;
    /**
     * False by default, so only a message explicitly marked cancelled reports true.
     */
    private boolean cancelled;
    private String chatTraceId;
    /**
     * A fastjson JSONObject held by reference; the getter returns the same object, not a copy.
     */
    private JSONObject config;
    private String createTime;
    private Feedback feedback;
    /**
     * A raw fastjson array with no fixed element type here, so readers must check the shape of
     * each element.
     */
    private JSONArray trace;
    /**
     * Null until set, so a message without run steps may carry null rather than an empty list;
     * readers should check for null.
     */
    private List<RunStepMessage> runStepMessageList;

    public ChatMessageDTO() {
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

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getRunId() {
        return runId;
    }

    public void setRunId(String runId) {
        this.runId = runId;
    }

    public String getRunStepId() {
        return runStepId;
    }

    public void setRunStepId(String runStepId) {
        this.runStepId = runStepId;
    }

    public String getAssistantId() {
        return assistantId;
    }

    public void setAssistantId(String assistantId) {
        this.assistantId = assistantId;
    }

    public Long getType() {
        return type;
    }

    public void setType(Long type) {
        this.type = type;
    }

    public boolean isStream() {
        return stream;
    }

    public void setStream(boolean stream) {
        this.stream = stream;
    }

    public Skill getSkill() {
        return skill;
    }

    public void setSkill(Skill skill) {
        this.skill = skill;
    }

    public List<BaseAnnotation> getAnnotations() {
        return annotations;
    }

    public void setAnnotations(List<BaseAnnotation> annotations) {
        this.annotations = annotations;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getSeqNo() {
        return seqNo;
    }

    public void setSeqNo(int seqNo) {
        this.seqNo = seqNo;
    }

    public String getRunStatus() {
        return runStatus;
    }

    public void setRunStatus(String runStatus) {
        this.runStatus = runStatus;
    }

    public String getThought() {
        return thought;
    }

    public void setThought(String thought) {
        this.thought = thought;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public String getChatTraceId() {
        return chatTraceId;
    }

    public void setChatTraceId(String chatTraceId) {
        this.chatTraceId = chatTraceId;
    }

    public JSONObject getConfig() {
        return config;
    }

    public void setConfig(JSONObject config) {
        this.config = config;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public Feedback getFeedback() {
        return feedback;
    }

    public void setFeedback(Feedback feedback) {
        this.feedback = feedback;
    }

    public JSONArray getTrace() {
        return trace;
    }

    public void setTrace(JSONArray trace) {
        this.trace = trace;
    }

    public List<RunStepMessage> getRunStepMessageList() {
        return runStepMessageList;
    }

    public void setRunStepMessageList(List<RunStepMessage> runStepMessageList) {
        this.runStepMessageList = runStepMessageList;
    }
}
