/*
 * Serializable bean for a handler outcome: an ErrorCode, a map of string data, a task id, a
 * callback flag, a status and a trace id. It holds values only; the one-argument constructor sets
 * just the error code and leaves everything else null or false.
 */
package kd.ai.gai.core.engine;

import java.io.Serializable;
import java.util.Map;

import kd.bos.exception.ErrorCode;

/**
 * Outcome of a handler call. errorCode is compared with Errors.OK / Errors.FAKE_OK by code.
 * data holds the string values a synchronous caller reads (for example llmValue, taskId, a
 * flow's output parameters). callback tells the caller that the real answer arrives later
 * through a callback, and taskId names that asynchronous task. A flow result cached for waiters
 * is marked with status END.
 */
public class Result implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * State of the work the result describes: RUNNING while a flow or task still goes on (for
     * example waiting for a callback), END once it has finished.
     */
    public enum Status {
        RUNNING, END
    }

    /**
     * Null after the no-arg constructor.
     */
    private ErrorCode errorCode;
    /**
     * Kept by reference and null until set, so readers check for null before looking up keys.
     */
    private Map<String, String> data;
    private String taskId;
    private boolean callback;
    /**
     * Null until set, which is neither RUNNING nor END, so a status check must allow for it.
     */
    private Status status;
    private String traceId;

    public Result() {
    }

    public Result(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public Map<String, String> getData() {
        return data;
    }

    public void setData(Map<String, String> data) {
        this.data = data;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public boolean isCallback() {
        return callback;
    }

    public void setCallback(boolean callback) {
        this.callback = callback;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    /**
     * Prints the whole data map, so every value in it ends up in any log that prints the result.
     */
    @Override
    public String toString() {
        return "Result{" + "errorCode=" + errorCode + ", taskId='" + taskId + '\'' + ", callback=" + callback
                + ", status=" + status + ", traceId='" + traceId + '\'' + ", data=" + data + '}';
    }
}
