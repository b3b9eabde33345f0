/*
 * Extends BaseLog with the details of one execution step: the parent step id, step input and
 * output, begin, finish and first-token times, latency, a thought text, conversation records and
 * an error code. It is a plain bean whose setters store values as given; none of the fields is
 * computed from another.
 */
package kd.ai.gai.core.trace.entity;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 对一次调用记录,进行记录,包括调用步骤等信息

 */
@ApiModel
public class StepLog extends BaseLog {
    /**
     * Boxed Long, so null stands for a step whose parent step id has not been set.
     */
    @ApiParam(value = "parent step id", example = "0",required = false)
    private Long parentStepId;
    @ApiParam(value = "step input", example = "xFzk",required = false)
    private String stepInput;
    @ApiParam(value = "step output", example = "xFzk",required = false)
    private String stepOutput;
    @ApiParam(value = "step begin time", example = "0",required = false)
    private Date stepBeginTime;
    @ApiParam(value = "step finish time", example = "0",required = false)
    private Date stepFinishTime;
    /**
     * Latency is not derived from stepBeginTime and stepFinishTime here; it holds whatever
     * BigDecimal the caller sets, so it agrees with the two times only if the caller keeps them in
     * step.
     */
    @ApiParam(value = "step latency", example = "3.0",required = false)
    private java.math.BigDecimal latency;
    @ApiParam(value = "thought", example = "thought",required = false)
    private String thought;
    @ApiParam(value = "conversation context", example = "conversation",required = false)
    private String conversationRecords;

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * Declared after its accessors, which Java allows; errorCode and firstTokenTime carry no
     * ApiParam metadata, unlike the fields above.
     */
    private String errorCode;
    /**
     * Stored apart from stepBeginTime; any time-to-first-token figure has to be worked out by the
     * caller from the two Dates.
     */
    private Date firstTokenTime;

    public Date getFirstTokenTime() {
        return firstTokenTime;
    }

    public void setFirstTokenTime(Date firstTokenTime) {
        this.firstTokenTime = firstTokenTime;
    }

    public String getThought() {
        return thought;
    }

    public void setThought(String thought) {
        this.thought = thought;
    }

    public String getConversationRecords() {
        return conversationRecords;
    }

    public void setConversationRecords(String conversationRecords) {
        this.conversationRecords = conversationRecords;
    }

    public Long getParentStepId() {
        return parentStepId;
    }

    public void setParentStepId(Long parentStepId) {
        this.parentStepId = parentStepId;
    }

    public String getStepInput() {
        return stepInput;
    }

    public void setStepInput(String stepInput) {
        this.stepInput = stepInput;
    }

    public String getStepOutput() {
        return stepOutput;
    }

    public void setStepOutput(String stepOutput) {
        this.stepOutput = stepOutput;
    }

    public Date getStepBeginTime() {
        return stepBeginTime;
    }

    public void setStepBeginTime(Date stepBeginTime) {
        this.stepBeginTime = stepBeginTime;
    }

    public Date getStepFinishTime() {
        return stepFinishTime;
    }

    public void setStepFinishTime(Date stepFinishTime) {
        this.stepFinishTime = stepFinishTime;
    }

    public java.math.BigDecimal getLatency() {
        return latency;
    }

    public void setLatency(java.math.BigDecimal latency) {
        this.latency = latency;
    }

}
