/*
 * Adds only the HTTP method to the inherited ToolOperation fields; the method is a plain string
 * with no check against known verbs.
 */
package kd.ai.gai.core.domain.dto.tool;

/**
 * RESTful API 工具的操作定义：HTTP 方法。
 */
public class RestfulApiToolOperation extends ToolOperation {

    private String method;

    public RestfulApiToolOperation() {
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }
}
