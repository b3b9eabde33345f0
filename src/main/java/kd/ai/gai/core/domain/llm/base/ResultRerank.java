/*
 * Carries a rerank outcome as an error code, a message, the reordered chunks and a task id;
 * nothing here decides which code means success. The two-argument constructor suits an error reply
 * and leaves data and taskId null, while the four-argument one fills every field.
 */
package kd.ai.gai.core.domain.llm.base;

import java.util.List;

import kd.ai.gai.core.domain.dto.RerankChunk;

/**
 * 重排服务的结果：错误码、信息、重排后的片段及任务 id。
 */
public class ResultRerank {

    private String errorCode;
    private String message;
    private List<RerankChunk> data;
    private String taskId;

    public ResultRerank() {
    }

    /**
     * This constructor leaves data null, so a caller that reads getData after an error must guard
     * against null rather than expect an empty list.
     */
    public ResultRerank(String errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public ResultRerank(String errorCode, String message, List<RerankChunk> data, String taskId) {
        this.errorCode = errorCode;
        this.message = message;
        this.data = data;
        this.taskId = taskId;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<RerankChunk> getData() {
        return data;
    }

    public void setData(List<RerankChunk> data) {
        this.data = data;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }
}
