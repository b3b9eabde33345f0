/*
 * Pairs a model code with a model style as two strings, set through the two-argument constructor
 * or the setters.
 */
package kd.ai.gai.core.domain.dto.agent;

import java.io.Serializable;

/**
 * 智能体服务（aicc_agent_service）提供的模型配置：模型编码与风格。
 */
public class AiccAgentConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private String llm;
    private String llmStyle;

    public AiccAgentConfig() {
    }

    /**
     * Stores the code first and the style second, with no checks.
     */
    public AiccAgentConfig(String llm, String llmStyle) {
        this.llm = llm;
        this.llmStyle = llmStyle;
    }

    public String getLlm() {
        return llm;
    }

    public void setLlm(String llm) {
        this.llm = llm;
    }

    public String getLlmStyle() {
        return llmStyle;
    }

    public void setLlmStyle(String llmStyle) {
        this.llmStyle = llmStyle;
    }
}
