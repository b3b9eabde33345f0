/*
 * Two string properties with getters, setters and a convenience constructor; role values are not
 * checked here.
 */
package kd.ai.gai.core.domain.dto;

import java.io.Serializable;

/**
 * 用户对话历史的一条：role 为 user 或 assistant，content 为内容。
 * Read from and written to system.user_chat_history as JSON, so the property names are role and content.
 */
public class LLMUserChatHistory implements Serializable {

    private static final long serialVersionUID = 1L;

    private String role;
    private String content;

    public LLMUserChatHistory() {
    }

    public LLMUserChatHistory(String role, String content) {
        this.role = role;
        this.content = content;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
