/*
 * Adds only the HTTP method to the inherited ToolOperation fields; the method is a free-form
 * string, null until set.
 */
package kd.ai.gai.core.domain.dto.tool;

/**
 * 平台 OpenAPI 工具的操作定义：HTTP 方法。
 */
public class OpenApiToolOperation extends ToolOperation {

    private String method;

    public OpenApiToolOperation() {
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }
}
