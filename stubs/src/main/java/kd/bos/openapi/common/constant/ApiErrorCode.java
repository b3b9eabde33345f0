// Stand-in for the host platform enum kd.bos.openapi.common.constant.ApiErrorCode: OpenAPI result codes.
package kd.bos.openapi.common.constant;

public enum ApiErrorCode {
    OK("0", "Success"),
    Data_Invalid("400", "Data invalid");

    private final String statusCode;
    private final String description;

    ApiErrorCode(String statusCode, String description) {
        this.statusCode = statusCode;
        this.description = description;
    }

    public String getStatusCode() {
        return statusCode;
    }

    @Override
    public String toString() {
        return description;
    }
}
