/*
 * Bundles what is needed to run a prompt as an agent tool: which prompt to run, the user's text,
 * and values for the prompt's variables.
 */
package kd.ai.gai.core.domain.dto.agent;

import java.io.Serializable;
import java.util.Map;

/**
 * 智能体以工具方式调用提示词的参数：提示词 id、用户输入和提示词变量。
 */
public class GptPrompt implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Primitive, so an unset promptId reads as 0 rather than null.
     */
    private long promptId;
    private String input;
    private Map<String, String> varParams;

    public GptPrompt() {
    }

    public long getPromptId() {
        return promptId;
    }

    public void setPromptId(long promptId) {
        this.promptId = promptId;
    }

    public String getInput() {
        return input;
    }

    public void setInput(String input) {
        this.input = input;
    }

    public Map<String, String> getVarParams() {
        return varParams;
    }

    public void setVarParams(Map<String, String> varParams) {
        this.varParams = varParams;
    }
}
