/*
 * Pairs a result for a waiting node with an error code; isSuccess decides whether the code counts
 * as success.
 */
package kd.ai.gai.flow.flow.core.i.runtime;

import java.io.Serializable;

import kd.bos.exception.ErrorCode;

/**
 * A result for a waiting node together with its error code. Handed to FlowRuntime.resume, a code
 * other than success ("0") fails the waiting node with a business error of that code; on success
 * the params are passed to the node's Callback.
 */
public class ResumeErrorParams implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The code of a successful result. */
    public static final String SUCCESS_CODE = "0";

    private Object params;
    /**
     * A null code counts as success in isSuccess.
     */
    private ErrorCode errorCode;

    public ResumeErrorParams() {
    }

    public ResumeErrorParams(Object params, ErrorCode errorCode) {
        this.params = params;
        this.errorCode = errorCode;
    }

    public Object getParams() {
        return params;
    }

    public void setParams(Object params) {
        this.params = params;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    /** True for no code or the success code. */
    public static boolean isSuccess(ErrorCode errorCode) {
        // Example: no code or code "0" gives true, and code "1" gives false.
        return errorCode == null || SUCCESS_CODE.equals(errorCode.getCode());
    }
}
