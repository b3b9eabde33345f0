/*
 * Holds the session, trace and step ids of a log result as primitive longs that start at 0; the
 * constructors fill the ids from left to right, so new BaseLogResult(5, 7) leaves stepId at 0.
 */
package kd.ai.gai.core.trace.entity;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class BaseLogResult implements Serializable {
    @ApiParam(value = "session id", example = "0",required = false)
    private long sessionId;
    @ApiParam(value = "trace id", example = "0",required = false)
    private long traceId;
    @ApiParam(value = "step id", example = "0",required = false)
    private long stepId;


    public BaseLogResult() {
    }

    public BaseLogResult(long sessionId) {
        this.sessionId = sessionId;
    }

    public BaseLogResult(long sessionId, long traceId) {
        this.sessionId = sessionId;
        this.traceId = traceId;
    }

    public BaseLogResult(long sessionId, long traceId, long stepId) {
        this.sessionId = sessionId;
        this.traceId = traceId;
        this.stepId = stepId;
    }

    /**
     * Getters box the primitive, so they never return null; setters unbox their Long argument, so
     * passing null throws NullPointerException.
     */
    public Long getSessionId() {
        return sessionId;
    }

    public void setSessionId(Long sessionId) {
        this.sessionId = sessionId;
    }

    public Long getTraceId() {
        return traceId;
    }

    public void setTraceId(Long traceId) {
        this.traceId = traceId;
    }

    public Long getStepId() {
        return stepId;
    }

    public void setStepId(Long stepId) {
        this.stepId = stepId;
    }
}
