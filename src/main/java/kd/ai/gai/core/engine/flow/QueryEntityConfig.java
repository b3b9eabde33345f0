/*
 * Carries a bill query's settings as a plain bean: the model number and prompts are design-time
 * values, while the variable map and user input are filled at run time.
 */
package kd.ai.gai.core.engine.flow;

import java.io.Serializable;
import java.util.Map;

/**
 * Settings of a natural-language bill query: the model service number, the system and user prompts
 * (with {{variable}} placeholders), and at run time the input variables and the user's question.
 */
public class QueryEntityConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 语言模型 */
    private String llm;
    /** 系统提示词 */
    private String sysPrompt;
    /** 用户提示词 */
    private String userPrompt;
    /** 输入变量（运行时） */
    private Map<String, String> varMap;
    /** 用户输入（运行时） */
    private String userInput;

    public String getLlm() {
        return llm;
    }

    public void setLlm(String llm) {
        this.llm = llm;
    }

    public String getSysPrompt() {
        return sysPrompt;
    }

    public void setSysPrompt(String sysPrompt) {
        this.sysPrompt = sysPrompt;
    }

    public String getUserPrompt() {
        return userPrompt;
    }

    public void setUserPrompt(String userPrompt) {
        this.userPrompt = userPrompt;
    }

    /**
     * Returns the stored map itself, or null when none was set, since the field has no
     * initializer.
     */
    public Map<String, String> getVarMap() {
        return varMap;
    }

    public void setVarMap(Map<String, String> varMap) {
        this.varMap = varMap;
    }

    /**
     * Null until the run supplies the user's question.
     */
    public String getUserInput() {
        return userInput;
    }

    public void setUserInput(String userInput) {
        this.userInput = userInput;
    }
}
