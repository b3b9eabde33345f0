/*
 * Names the four message element kinds, each with a value string equal to its constant name and a
 * localized label; parse maps a value string back to its constant or to null.
 */
package kd.ai.gai.core.enuz;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/**
 * 消息节点的消息元素类型。The value is both the element type sent to the client and the parameter
 * type stored for a message parameter; it differs from every basic parameter type ("String",
 * "Integer", ...), so parse tells message parameters from plain ones.
 */
public enum MessageType {
    // 文本
    Text("Text", new MultiLangEnumBridge("文本", "MessageType_0", "ai-gai-core")),
    // 超链接
    HyperLink("HyperLink", new MultiLangEnumBridge("超链接", "MessageType_1", "ai-gai-core")),
    // 内嵌网页
    Iframe("Iframe", new MultiLangEnumBridge("内嵌网页", "MessageType_2", "ai-gai-core")),
    // 图片
    Picture("Picture", new MultiLangEnumBridge("图片", "MessageType_3", "ai-gai-core")),
    ;

    private final String value;
    private final MultiLangEnumBridge bridge;

    MessageType(String value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public String getValue() {
        return value;
    }

    /**
     * The label is resolved through the bridge on each call; getValue, not this, is the string
     * that gets stored or sent.
     */
    public String getText() {
        return bridge.loadKDString();
    }

    /**
     * Exact match on the value. Null or any other string gives null (not a message type).
     */
    public static MessageType parse(String value) {
        // Returns early, though the loop would also end in null, since equals(null) is false.
        if (value == null) {
            return null;
        }
        for (MessageType type : values()) {
            // Case-sensitive: "text" gives null, and only "Text" gives Text.
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
