/*
 * Extends BaseLog with the fields of a single event within a traced step: a step id, an event
 * name, input and output text, and the event time. Like its parent it only stores values; nothing
 * here links stepId to a StepLog or checks that the event time is set.
 */
package kd.ai.gai.core.trace.entity;

import java.util.Date;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 对一次调用记录,进行记录,包括调用步骤等信息

 */
@ApiModel
public class EventLog extends BaseLog {
    @ApiParam(value = "step id", example = "0",required = false)
    private Long stepId;
    @ApiParam(value = "event name", example = "click",required = false)
    private String eventName;
    @ApiParam(value = "input", example = "",required = false)
    private String eventInput;
    @ApiParam(value = "output", example = "",required = false)
    private String eventOutput;
    /**
     * The setter keeps the caller's Date instance rather than a copy, so later changes to that
     * Date are visible through getEventTime.
     */
    @ApiParam(value = "event time", example = "",required = false)
    private Date eventTime;

    public Long getStepId() {
        return stepId;
    }

    public void setStepId(Long stepId) {
        this.stepId = stepId;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public String getEventInput() {
        return eventInput;
    }

    public void setEventInput(String eventInput) {
        this.eventInput = eventInput;
    }

    public String getEventOutput() {
        return eventOutput;
    }

    public void setEventOutput(String eventOutput) {
        this.eventOutput = eventOutput;
    }

    public Date getEventTime() {
        return eventTime;
    }

    public void setEventTime(Date eventTime) {
        this.eventTime = eventTime;
    }
}
