/*
 * Serializable bean for one input template variable, with a no-arg constructor and plain accessors
 * for its variable, name, type, description, default value and required flag; nothing checks or
 * converts them.
 */
package kd.ai.gai.core.domain.vo;

import java.io.Serializable;

/**
 * 研读智能体输入模板中的一个变量：变量名、显示名、类型、说明、默认值及是否必填（由 varlist JSON 解析）。
 */
public class InputTemplateVar implements Serializable {

    private static final long serialVersionUID = 1L;

    private String var;
    private String name;
    private String type;
    private String desc;
    /**
     * Kept as text whatever type says, so any conversion falls to the reader.
     */
    private String defaultValue;
    /**
     * A Boolean, so it stays null when absent, which is distinct from false; unboxing it without a
     * null check throws.
     */
    private Boolean required;

    public InputTemplateVar() {
    }

    public String getVar() {
        return var;
    }

    public void setVar(String var) {
        this.var = var;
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

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public Boolean getRequired() {
        return required;
    }

    public void setRequired(Boolean required) {
        this.required = required;
    }
}
