/*
 * Holds one response entry of an OpenAPI operation as fastjson binds it: a description, headers
 * kept as raw JSON, and content keyed by media type. It contains no logic.
 */
package kd.ai.gai.core.agent.tool.openapi.v3.models;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.Map;

/**
 * OpenAPI 3 Response 对象：响应说明、响应头以及内容类型到 MediaType 的映射。
 */
public class Response implements Serializable {

    private static final long serialVersionUID = 1L;

    private String description;

    /**
     * Header definitions stay untyped (header name to raw JSON value), so callers must check and
     * cast each entry themselves.
     */
    private Map<String, Object> headers;

    private Map<String, MediaType> content;

    /**
     * Not resolved here; a response given only as a reference leaves description and content null
     * unless the JSON also had them.
     */
    @JSONField(name = "$ref")
    private String $ref;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Map<String, Object> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, Object> headers) {
        this.headers = headers;
    }

    public Map<String, MediaType> getContent() {
        return content;
    }

    public void setContent(Map<String, MediaType> content) {
        this.content = content;
    }

    @JSONField(name = "$ref")
    public String get$ref() {
        return $ref;
    }

    @JSONField(name = "$ref")
    public void set$ref(String $ref) {
        this.$ref = $ref;
    }
}
