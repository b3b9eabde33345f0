// Stand-in for the host platform class kd.bos.openapi.common.exception.OpenApiException: an OpenAPI
// call failed, with its error code.
package kd.bos.openapi.common.exception;

public class OpenApiException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final String code;

    public OpenApiException(String code, String message) {
        super(message);
        this.code = code;
    }

    public OpenApiException(String code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
