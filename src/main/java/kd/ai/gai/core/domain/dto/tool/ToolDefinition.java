/*
 * Carries one tool definition: its id, number, name, description, type, configuration text, and
 * the request headers to send when the tool is called. Headers are collected in an ordered map.
 * addHeaderParam is the guarded way to add one, while setHeaderParams swaps the whole map without
 * checks.
 */
package kd.ai.gai.core.domain.dto.tool;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.ai.gai.core.agent.tool.ToolConstant;

/**
 * 工具定义：工具 id、编码、名称、描述、类型、配置（JSON 文本）以及调用时要带的请求头。
 */
public class ToolDefinition implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    private String description;
    private ToolConstant.ToolType type;
    /**
     * Holds configuration as raw text; this class never parses it.
     */
    private String configTag;
    /**
     * A LinkedHashMap, so headers keep the order they were added in; setHeaderParams can replace
     * it with any map, or null.
     */
    private Map<String, String> headerParams = new LinkedHashMap<>();

    public ToolDefinition() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public ToolConstant.ToolType getType() {
        return type;
    }

    public void setType(ToolConstant.ToolType type) {
        this.type = type;
    }

    public String getConfigTag() {
        return configTag;
    }

    public void setConfigTag(String configTag) {
        this.configTag = configTag;
    }

    public Map<String, String> getHeaderParams() {
        return headerParams;
    }

    public void setHeaderParams(Map<String, String> headerParams) {
        this.headerParams = headerParams;
    }

    /**
     * Adds (or replaces) one request header. A blank key is ignored.
     */
    public void addHeaderParam(String key, String value) {
        // Blank keys such as null, "" or "  " are dropped silently. A null value is still stored
        // under a valid key.
        if (key == null || key.trim().isEmpty()) {
            return;
        }
        // Rebuilds the map when a null was set earlier through setHeaderParams, so adding a header
        // never throws for that reason.
        if (headerParams == null) {
            headerParams = new LinkedHashMap<>();
        }
        // A key already present keeps its place in the order and takes the new value; for example,
        // adding "Auth" twice leaves one entry holding the second value.
        headerParams.put(key, value);
    }
}
