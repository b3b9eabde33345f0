/*
 * Holds one output variable of a prompt: three strings plus a flag for JSON parsing of the model
 * output. The flag can be read through isJsonAnalysis or getJsonAnalysis, and both return the same
 * field.
 */
package kd.ai.gai.core.domain.dto;

import java.io.Serializable;

/**
 * 提示词出参变量：变量名、显示名、类型，以及是否把大模型输出按 JSON 解析取值。
 */
public class PromptOutVar implements Serializable {

    private static final long serialVersionUID = 1L;

    private String var;
    private String name;
    private String type;
    /**
     * Primitive boolean, so an object built with the no-argument constructor reads false until the
     * setter is called.
     */
    private boolean jsonAnalysis;

    public PromptOutVar() {
    }

    /**
     * Stores all four values in the order given, with no checks.
     */
    public PromptOutVar(String var, String name, String type, boolean jsonAnalysis) {
        this.var = var;
        this.name = name;
        this.type = type;
        this.jsonAnalysis = jsonAnalysis;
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

    public boolean isJsonAnalysis() {
        return jsonAnalysis;
    }

    public void setJsonAnalysis(boolean jsonAnalysis) {
        this.jsonAnalysis = jsonAnalysis;
    }

    /**
     * Same as isJsonAnalysis; callers read the flag under this name.
     */
    public boolean getJsonAnalysis() {
        return jsonAnalysis;
    }
}
