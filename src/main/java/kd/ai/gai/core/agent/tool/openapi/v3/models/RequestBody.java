/*
 * Holds a request body from an OpenAPI document: its content types mapped to MediaType, plus a
 * $ref for bodies defined elsewhere. It is a pure data holder filled by fastjson, and nothing here
 * resolves the reference.
 */
package kd.ai.gai.core.agent.tool.openapi.v3.models;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.Map;

/**
 * OpenAPI 3 Request Body 对象：内容类型到 MediaType 的映射。
 */
public class RequestBody implements Serializable {

    private static final long serialVersionUID = 1L;

    private String description;

    private Map<String, MediaType> content;

    /**
     * Boxed, so it stays null when absent, which is distinct from false.
     */
    private Boolean required;

    /**
     * Nothing here follows the reference; content keeps whatever the JSON held at this spot,
     * possibly null.
     */
    @JSONField(name = "$ref")
    private String $ref;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Map<String, MediaType> getContent() {
        return content;
    }

    public void setContent(Map<String, MediaType> content) {
        this.content = content;
    }

    public Boolean getRequired() {
        return required;
    }

    public void setRequired(Boolean required) {
        this.required = required;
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
