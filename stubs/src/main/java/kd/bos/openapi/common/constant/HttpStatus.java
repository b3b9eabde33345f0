// Stand-in for the host platform enum kd.bos.openapi.common.constant.HttpStatus: HTTP status codes.
package kd.bos.openapi.common.constant;

public enum HttpStatus {
    OK(200);

    private final int statusCode;

    HttpStatus(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
