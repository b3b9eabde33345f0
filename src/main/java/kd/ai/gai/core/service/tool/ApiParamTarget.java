/*
 * Tells whether a tool API parameter belongs to the request or the response.
 */
package kd.ai.gai.core.service.tool;

/**
 * 工具接口参数的去向：请求参数（inputParams）或响应参数（outputParams）。
 */
public enum ApiParamTarget {
    REQUEST,
    RESPONSE
}
