/*
 * Recursive, mutable node describing one parameter. An object node holds its child nodes by name
 * in properties, and an array node holds its element description in items, so nesting can go to
 * any depth. Unlike OperationParam, the getters return null when nothing was set. Nothing keeps
 * type consistent with which of properties or items is filled.
 */
package kd.ai.gai.core.agent.tool.model;

import java.io.Serializable;
import java.util.Map;

/**
 * 工具接口的一个参数（输入或输出），由 OpenAPI 的参数或 schema 属性转换而来。
 * type 为 schema 类型（string、object、array 等），paramWay 为参数位置（header、query、path、body）。
 * object 类型的子参数在 properties 中，array 类型的元素描述在 items 中。
 */
public class ToolAPIParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private String type;

    private String paramWay;

    private String desc;

    private String example;

    /**
     * Boxed Boolean, so null means the parameter did not say, as distinct from false.
     */
    private Boolean required;

    private Map<String, ToolAPIParam> properties;

    private ToolAPIParam items;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getParamWay() {
        return paramWay;
    }

    public void setParamWay(String paramWay) {
        this.paramWay = paramWay;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getExample() {
        return example;
    }

    public void setExample(String example) {
        this.example = example;
    }

    public Boolean getRequired() {
        return required;
    }

    public void setRequired(Boolean required) {
        this.required = required;
    }

    public Map<String, ToolAPIParam> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, ToolAPIParam> properties) {
        this.properties = properties;
    }

    public ToolAPIParam getItems() {
        return items;
    }

    public void setItems(ToolAPIParam items) {
        this.items = items;
    }
}
