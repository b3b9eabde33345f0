/*
 * Describes one tool parameter that may contain further parameters, forming a tree through
 * subParams.
 */
package kd.ai.gai.core.domain.dto.agent;

import java.io.Serializable;
import java.util.List;

/**
 * 工具接口参数：名称、类型、描述及下级参数。
 */
public class ToolParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String type;
    private String description;
    /**
     * Null by default, so a leaf parameter is one whose subParams is null or empty, and recursive
     * walks must check for both.
     */
    private List<ToolParam> subParams;

    public ToolParam() {
    }

    /**
     * Builds a leaf parameter: subParams stays null until setSubParams is called.
     */
    public ToolParam(String name, String type, String description) {
        this.name = name;
        this.type = type;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<ToolParam> getSubParams() {
        return subParams;
    }

    public void setSubParams(List<ToolParam> subParams) {
        this.subParams = subParams;
    }
}
