/*
 * Reports the outcome of a trust-layer check as an error code, a message and a flag for
 * sensitive-word hits. With the no-argument constructor, the code and message are null and the
 * flag is false.
 */
package kd.ai.gai.core.domain.dto;

import java.io.Serializable;

import kd.bos.exception.ErrorCode;

/**
 * 可信层检查结果：errorCode 非空表示被拦截，errorMsg 为回复给用户的话术。
 */
public class TrustLayerResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private ErrorCode errorCode;
    private String errorMsg;
    /**
     * Set independently of errorCode and errorMsg; nothing here ties the flag to whether a code is
     * present.
     */
    private boolean containSensitiveWord;

    public TrustLayerResult() {
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public boolean isContainSensitiveWord() {
        return containSensitiveWord;
    }

    public void setContainSensitiveWord(boolean containSensitiveWord) {
        this.containSensitiveWord = containSensitiveWord;
    }
}
