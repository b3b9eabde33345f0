/*
 * Holds one chat message as a role plus its text, built either through the two-argument
 * constructor or through the no-arg constructor and setters; it is Serializable with a fixed
 * serialVersionUID.
 */
package kd.ai.gai.core.domain.llm.base;

import java.io.Serializable;

import kd.ai.gai.core.enuz.LlmRole;
import kd.ai.gai.core.trust.annotation.MaskingField;

/**
 * 腾讯混元的一条对话消息：角色与内容。
 */
public class MessageItem4Tencent implements Serializable {

    private static final long serialVersionUID = 1L;

    private LlmRole role;
    /**
     * Only the content field carries the MaskingField annotation; the role is left unmarked.
     */
    @MaskingField
    private String content;

    public MessageItem4Tencent() {
    }

    public MessageItem4Tencent(LlmRole role, String content) {
        this.role = role;
        this.content = content;
    }

    public LlmRole getRole() {
        return role;
    }

    public void setRole(LlmRole role) {
        this.role = role;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
