/*
 * ok() and fail(ErrorCode) are the shorthand constructors. ok() leaves errorCode null. fail() sets
 * hasLicense to false and stores the given code.
 */
package kd.ai.gai.core.domain.dto;

import kd.bos.exception.ErrorCode;

/**
 * 许可检查结果：是否有许可，没有时带上错误码。
 */
public class LicenseResult {

    private boolean hasLicense;
    private ErrorCode errorCode;

    /**
     * A no-argument instance reports no licence and a null error code.
     */
    public LicenseResult() {
    }

    public LicenseResult(boolean hasLicense) {
        this.hasLicense = hasLicense;
    }

    public boolean isHasLicense() {
        return hasLicense;
    }

    public void setHasLicense(boolean hasLicense) {
        this.hasLicense = hasLicense;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public static LicenseResult ok() {
        return new LicenseResult(true);
    }

    public static LicenseResult fail(ErrorCode errorCode) {
        LicenseResult result = new LicenseResult(false);
        result.setErrorCode(errorCode);
        return result;
    }
}
