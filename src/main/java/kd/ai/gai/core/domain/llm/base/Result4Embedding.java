/*
 * Wraps the outcome of a text embedding call: the status code, error text, task id, the vectors as
 * a list of float lists, and a token count. It can be built directly or by copying the status
 * fields from a Result2User.
 */
package kd.ai.gai.core.domain.llm.base;

import java.util.List;

/**
 * 文本向量化封装
 *
 */
public class Result4Embedding {
    /**
     * Leaves every field null.
     */
    public Result4Embedding() {
    }

    /**
     * 外部接口没有成功则不为0
     **/
    private String code;
    /**
     * 错误描述
     **/
    private String errMsg;
    /**
     * 任务id
     **/
    private String taskId;

    /**
     * 向量结果
     **/
    private List<List<Float>> vectorList;

    /**
     * Boxed token count; the four-argument constructor leaves it null.
     */
    private Long usedToken;

    public Result4Embedding(String code, String errMsg, String taskId, List<List<Float>> vectorList) {
        this.code = code;
        this.errMsg = errMsg;
        this.taskId = taskId;
        this.vectorList = vectorList;
    }

    /**
     * Copies code, errMsg and taskId from result2User, which must not be null. Its content, think
     * and other fields are not carried over.
     */
    public Result4Embedding(Result2User result2User, List<List<Float>> vectorList, Long usedToken) {
        this.code = result2User.getCode();
        this.errMsg = result2User.getErrMsg();
        this.taskId = result2User.getTaskId();
        this.vectorList = vectorList;
        this.usedToken = usedToken;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public List<List<Float>> getVectorList() {
        return vectorList;
    }

    public void setVectorList(List<List<Float>> vectorList) {
        this.vectorList = vectorList;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public Long getUsedToken() {
        return usedToken;
    }

    public void setUsedToken(Long usedToken) {
        this.usedToken = usedToken;
    }
}
