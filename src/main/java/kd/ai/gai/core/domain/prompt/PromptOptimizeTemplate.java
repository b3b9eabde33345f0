/*
 * Holds the inputs of a prompt-optimization request: model type, prompt text, model style and a
 * custom style. All four are set together by the only constructor and can be changed later through
 * setters.
 */
package kd.ai.gai.core.domain.prompt;

public class PromptOptimizeTemplate {
    /**
     *  模型类型
     */
    private String llm;
    /**
     *  提示词
     */
    private String prompt;

    /**
     *  模型风格
     */
    private String llmStyle;
    /**
     *  个性化
     */
    private String customstyle;

    /**
     * The arguments run llm, prompt, llmStyle, customstyle; all four are Strings, so swapping the
     * two style arguments still compiles.
     */
    public PromptOptimizeTemplate(String llm, String prompt,String llmStyle, String customstyle) {
        this.llm = llm;
        this.prompt = prompt;
        this.llmStyle = llmStyle;
        this.customstyle = customstyle;
    }

    public String getLlm() {
        return llm;
    }

    public void setLlm(String llm) {
        this.llm = llm;
    }

    public String getPrompt() {
        return prompt;
    }

    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }

    public String getCustomstyle() {
        return customstyle;
    }

    public void setCustomstyle(String customstyle) {
        this.customstyle = customstyle;
    }

    public String getLlmStyle() {
        return llmStyle;
    }

    public void setLlmStyle(String llmStyle) {
        this.llmStyle = llmStyle;
    }
}
