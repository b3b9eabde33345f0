/*
 * Holds the three deep-thinking modes, each tied to a lowercase string that getValue() returns and
 * that matches the constant's name in lower case.
 */
package kd.ai.gai.core.enuz.chat;

/**
 * 深度思考模式枚举
 */
public enum ThinkingType {
    ENABLED("enabled"), // 启用深度思考模式
    DISABLED("disabled"), // 禁用深度思考模式
    AUTO("auto"), // 模型自行判断是否使用深度思考
    ;

    private final String value;

    public String getValue() {
        return value;
    }

    ThinkingType(String value) {
        this.value = value;
    }
}
