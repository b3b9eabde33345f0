/*
 * Holds the two prompt texts of an LLM node as a plain serializable bean. Either text reads null
 * until set, and the placeholders are left as written for whatever renders the prompt to fill.
 */
package kd.ai.gai.core.engine.flow;

import java.io.Serializable;

/**
 * The inline prompt of an LLM node: system and user prompt texts with {{variable}} placeholders
 * filled from the node inputs.
 */
public class PromptTemplateContent implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 系统提示词 */
    private String sysPrompt;
    /** 用户提示词 */
    private String userPrompt;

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
}
