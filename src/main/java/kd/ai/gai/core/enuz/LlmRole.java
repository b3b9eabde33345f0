/*
 * Lists the four chat roles, whose constant names double as the protocol role strings.
 */
package kd.ai.gai.core.enuz;

/**
 * 大模型消息角色。Constant names are the role strings of the chat protocols and are serialised as
 * they are, so they stay lower case; getValue gives the same string.
 */
public enum LlmRole {
    user,
    system,
    assistant,
    tool,
    ;

    public String getValue() {
        return name();
    }
}
