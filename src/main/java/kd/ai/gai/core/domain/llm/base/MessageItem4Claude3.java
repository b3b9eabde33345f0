/*
 * One message for the Claude Messages API: a role plus a list of content blocks. Each block is a
 * Claude3Item whose type starts as "text". Role and content stay null until they are set. The
 * nested class is static, so blocks are built without a message instance; for example, new
 * Claude3Item("hi") gives type "text" and text "hi".
 */
package kd.ai.gai.core.domain.llm.base;

import java.io.Serializable;
import java.util.List;

import kd.ai.gai.core.enuz.LlmRole;
import kd.ai.gai.core.trust.annotation.MaskingField;

/**
 * Claude Messages 接口的一条消息：角色及内容块列表（文本块）。
 */
public class MessageItem4Claude3 implements Serializable {

    private static final long serialVersionUID = 1L;

    private LlmRole role;
    @MaskingField
    private List<Claude3Item> content;

    public MessageItem4Claude3() {
    }

    public LlmRole getRole() {
        return role;
    }

    public void setRole(LlmRole role) {
        this.role = role;
    }

    public List<Claude3Item> getContent() {
        return content;
    }

    public void setContent(List<Claude3Item> content) {
        this.content = content;
    }

    /**
     * 文本内容块：{"type":"text","text":"..."}。
     */
    public static class Claude3Item implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * The initializer runs for both constructors, so every block is "text" unless setType
         * changes it.
         */
        private String type = "text";
        @MaskingField
        private String text;

        public Claude3Item() {
        }

        public Claude3Item(String text) {
            this.text = text;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }
    }
}
