/*
 * Maps each prompt scope to the key of the record field that flags it, for example BIZ to
 * business_assistant.
 */
package kd.ai.gai.core.enuz;

/**
 * 提示词适用范围。Each value is the key of the boolean field on the prompt record that marks the
 * scope, so the values are used directly in field lists.
 */
public enum PROMPT_SCOPE {
    // 日常通用
    ALL("currency"),
    // 业务助手
    BIZ("business_assistant"),
    // 开发助手
    DEV("dev_assistant"),
    ;

    private final String value;

    PROMPT_SCOPE(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
