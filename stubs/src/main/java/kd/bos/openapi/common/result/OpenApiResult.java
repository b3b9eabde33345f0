// Stand-in for the host platform class kd.bos.openapi.common.result.OpenApiResult: the envelope of an
// OpenAPI answer (status, errorCode, message, data), made through builder().success/fail.
package kd.bos.openapi.common.result;

import java.io.Serializable;

public class OpenApiResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean status;
    private String errorCode;
    private String message;
    private Object data;

    public static Builder builder() {
        return new Builder();
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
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

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public static final class Builder {
        private Builder() {
        }

        public OpenApiResult success(Object data) {
            OpenApiResult r = new OpenApiResult();
            r.setStatus(true);
            r.setData(data);
            return r;
        }

        public OpenApiResult fail(String message) {
            return fail(message, null);
        }

        public OpenApiResult fail(String message, String errorCode) {
            OpenApiResult r = new OpenApiResult();
            r.setStatus(false);
            r.setMessage(message);
            r.setErrorCode(errorCode);
            return r;
        }
    }
}
