/*
 * Describes one tool of an agent: identifiers, name and description, type, source and enable
 * markers, and its configuration both as JSON text and as a parsed fastjson JSONObject. The two
 * configuration fields are set separately and are not kept in step here, so code that changes
 * config must also update configTag if it later reads the parsed form.
 */
package kd.ai.gai.core.domain.dto.agent;

import java.io.Serializable;

import com.alibaba.fastjson.JSONObject;

/**
 * 智能体工具：工具类型、配置（JSON 文本）及解析后的配置对象。
 */
public class AgentTool implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Boxed Long, so the id can be null, where a primitive long would read 0.
     */
    private Long toolId;
    private String number;
    private String name;
    private String description;
    // 工具类型编码
    private String type;
    private String source;
    /**
     * Enable is held as a string, not a boolean, so callers compare its text rather than test it
     * as a flag.
     */
    private String enable;
    // 配置 JSON 文本
    private String config;
    // 解析后的配置
    private JSONObject configTag;

    public AgentTool() {
    }

    public Long getToolId() {
        return toolId;
    }

    public void setToolId(Long toolId) {
        this.toolId = toolId;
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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getEnable() {
        return enable;
    }

    public void setEnable(String enable) {
        this.enable = enable;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    public JSONObject getConfigTag() {
        return configTag;
    }

    public void setConfigTag(JSONObject configTag) {
        this.configTag = configTag;
    }
}
