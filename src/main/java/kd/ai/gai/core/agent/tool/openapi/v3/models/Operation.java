/*
 * Mutable model of one operation as it appears in the parsed document. Unlike OperationParam,
 * parameters and responses here are returned as stored and may be null. The class has no method
 * field: the HTTP verb comes from the key the operation sits under in its path item.
 */
package kd.ai.gai.core.agent.tool.openapi.v3.models;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * OpenAPI 3 Operation 对象：路径项下某个 HTTP 方法的接口定义。
 */
public class Operation implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<String> tags;

    private String summary;

    private String description;

    private String operationId;

    /**
     * Parameters declared on this operation; nothing here merges them with parameters declared on
     * the path item.
     */
    private List<Parameter> parameters;

    private RequestBody requestBody;

    private Map<String, Response> responses;

    /**
     * Servers set on this operation; when present, OpenAPI lets them take precedence over the
     * document-level list.
     */
    private List<Map<String, Object>> servers;

    /**
     * Security requirements for this operation. In OpenAPI an empty list here turns off
     * document-level security for the operation, which differs from null.
     */
    private List<Map<String, Object>> security;

    /**
     * Boxed, so an absent deprecated flag stays null rather than false.
     */
    private Boolean deprecated;

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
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

    public String getOperationId() {
        return operationId;
    }

    public void setOperationId(String operationId) {
        this.operationId = operationId;
    }

    public List<Parameter> getParameters() {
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
        return responses;
    }

    public void setResponses(Map<String, Response> responses) {
        this.responses = responses;
    }

    public List<Map<String, Object>> getServers() {
        return servers;
    }

    public void setServers(List<Map<String, Object>> servers) {
        this.servers = servers;
    }

    public List<Map<String, Object>> getSecurity() {
        return security;
    }

    public void setSecurity(List<Map<String, Object>> security) {
        this.security = security;
    }

    public Boolean getDeprecated() {
        return deprecated;
    }

    public void setDeprecated(Boolean deprecated) {
        this.deprecated = deprecated;
    }
}
