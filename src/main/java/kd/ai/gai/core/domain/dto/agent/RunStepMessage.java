/*
 * Carries one intermediate run step to the front end. It shares runId, runStepId, stepStatus and
 * agentSkillType with RunStep, but writes every id as text, and adds display names, the message
 * text, annotations and a creation time. The field named id holds the chat session id, not a step
 * id, so the step itself is identified by runStepId. Nothing here converts between this class and
 * RunStep, so callers fill each field themselves.
 */
package kd.ai.gai.core.domain.dto.agent;

import java.io.Serializable;
import java.util.List;

import kd.ai.gai.core.domain.dto.agent.annotations.BaseAnnotation;

/**
 * 运行步骤消息（推送给前端的中间步骤）。id 为 chatSessionId，其它 id 为文本形式的长整数。
 */
public class RunStepMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String stepType;
    private String stepTypeName;
    private String stepDetailName;
    /**
     * Text form of the run id: a run id of 123 is carried as "123". Being a String, it is not
     * checked to be numeric.
     */
    private String runId;
    private String runStepId;
    private String taskId;
    /**
     * A Long type alongside the String stepType; the two are separate fields, and nothing here
     * keeps them consistent.
     */
    private Long type;
    /**
     * Boxed, so it can be null as well as true or false.
     */
    private Boolean stream;
    private String stepStatus;
    private String agentSkillType;
    private String message;
    private String messageId;
    /**
     * Null until set, not an empty list.
     */
    private List<BaseAnnotation> annotations;
    /**
     * Creation time as already formatted text rather than a Date, so its format is fixed by
     * whoever sets it.
     */
    private String createTime;

    public RunStepMessage() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getStepType() {
        return stepType;
    }

    public void setStepType(String stepType) {
        this.stepType = stepType;
    }

    public String getStepTypeName() {
        return stepTypeName;
    }

    public void setStepTypeName(String stepTypeName) {
        this.stepTypeName = stepTypeName;
    }

    public String getStepDetailName() {
        return stepDetailName;
    }

    public void setStepDetailName(String stepDetailName) {
        this.stepDetailName = stepDetailName;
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

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public Long getType() {
        return type;
    }

    public void setType(Long type) {
        this.type = type;
    }

    public Boolean getStream() {
        return stream;
    }

    public void setStream(Boolean stream) {
        this.stream = stream;
    }

    public String getStepStatus() {
        return stepStatus;
    }

    public void setStepStatus(String stepStatus) {
        this.stepStatus = stepStatus;
    }

    public String getAgentSkillType() {
        return agentSkillType;
    }

    public void setAgentSkillType(String agentSkillType) {
        this.agentSkillType = agentSkillType;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public List<BaseAnnotation> getAnnotations() {
        return annotations;
    }

    public void setAnnotations(List<BaseAnnotation> annotations) {
        this.annotations = annotations;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }
}
