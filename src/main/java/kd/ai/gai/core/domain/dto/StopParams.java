/*
 * Request body for stopping a chat, declared to the OpenAPI layer through ApiModel and ApiParam.
 * Only the session id is marked required; the task id and trace id are optional and may arrive
 * null, so code that reads them must allow for that.
 */
package kd.ai.gai.core.domain.dto;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 停止对话的请求参数（OpenAPI 请求体）。
 */
@ApiModel
public class StopParams {

    /**
     * The ApiParam value names this parameter chatSessionId, while the Java field and its
     * accessors use sessionId.
     */
    @ApiParam(value = "chatSessionId", example = "YNLLGHGYUOPJLH&3242897890HHJKYK", required = true)
    private String sessionId;
    @ApiParam(value = "taskId", example = "1987654321012345678", required = false)
    private String taskId;
    @ApiParam(value = "sseRequestTraceId", example = "754H897890H65756745", required = false)
    private String sseRequestTraceId;

    public StopParams() {
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getSseRequestTraceId() {
        return sseRequestTraceId;
    }

    public void setSseRequestTraceId(String sseRequestTraceId) {
        this.sseRequestTraceId = sseRequestTraceId;
    }
}
