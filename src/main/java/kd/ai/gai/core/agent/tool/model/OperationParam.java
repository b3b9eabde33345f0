/*
 * Mutable, serializable holder for one callable operation. It reuses the OpenAPI model types for
 * parameters, request body and responses, so parsed definitions are carried without conversion.
 * The scalar fields and requestBody are returned as stored and may be null. The parameters list
 * and the responses map are created on first read and then kept, so callers can add to them
 * directly. Setting either collection to null resets it, and the next read creates a fresh empty
 * one.
 */
package kd.ai.gai.core.agent.tool.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.agent.tool.openapi.v3.models.Parameter;
import kd.ai.gai.core.agent.tool.openapi.v3.models.RequestBody;
import kd.ai.gai.core.agent.tool.openapi.v3.models.Response;

/**
 * 工具中的一个接口操作：服务地址、路径、请求方法以及参数、请求体和响应定义。
 * 由 OpenAPIUtils 从 OpenAPI 文档或 RESTful 工具配置解析得到；请求时 server 与 path 直接拼接成 URL。
 * getParameters 与 getResponses 不返回 null。
 */
public class OperationParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private String operationId;

    private String server;

    private String path;

    /**
     * 大写的 HTTP 方法，如 GET、POST。
     */
    private String method;

    private String summary;

    private String description;

    /**
     * 请求体（没有请求体时为响应）使用的内容类型，缺省为 application/json。
     */
    private String contentType;

    /**
     * Stored by reference: setParameters keeps the caller's list itself.
     */
    private List<Parameter> parameters;

    private RequestBody requestBody;

    /**
     * Keyed by response code as in OpenAPI, for example '200' or 'default'.
     */
    private Map<String, Response> responses;

    public OperationParam() {
    }

    public String getOperationId() {
        return operationId;
    }

    public void setOperationId(String operationId) {
        this.operationId = operationId;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public List<Parameter> getParameters() {
        // Created on first read and stored, so later reads return the same list and additions to
        // it persist.
        if (parameters == null) {
            parameters = new ArrayList<>(0);
        }
        return parameters;
    }

    public void setParameters(List<Parameter> parameters) {
        this.parameters = parameters;
    }

    public RequestBody getRequestBody() {
        return requestBody;
    }

    public void setRequestBody(RequestBody requestBody) {
        this.requestBody = requestBody;
    }

    public Map<String, Response> getResponses() {
        if (responses == null) {
            // A LinkedHashMap keeps insertion order, so responses come back in the order they were
            // put.
            responses = new LinkedHashMap<>(0);
        }
        return responses;
    }

    public void setResponses(Map<String, Response> responses) {
        this.responses = responses;
    }
}
