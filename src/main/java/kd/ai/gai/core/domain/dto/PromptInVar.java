/*
 * Holds one input variable of a prompt as three strings, set through the constructor or the
 * setters; nothing is checked or derived.
 */
package kd.ai.gai.core.domain.dto;

import java.io.Serializable;

/**
 * 提示词入参变量：变量名、显示名、类型。
 */
public class PromptInVar implements Serializable {

    private static final long serialVersionUID = 1L;

    private String var;
    private String name;
    private String type;

    public PromptInVar() {
    }

    /**
     * Stores the arguments in order: variable, display name, type.
     */
    public PromptInVar(String var, String name, String type) {
        this.var = var;
        this.name = name;
        this.type = type;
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
}
