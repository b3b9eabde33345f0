/*
 * Enumerates the array element types a loop node parameter may take, pairing each type label with
 * a localized display text.
 */
package kd.ai.gai.core.enuz;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/**
 * 循环节点的参数类型是数组类型的枚举类.
 */
public enum LoopArrayType {

    String("Array<String>", new MultiLangEnumBridge("String数组", "LoopArrayType_0", "ai-gai-core")),

    Integer("Array<Integer>", new MultiLangEnumBridge("Integer数组", "LoopArrayType_1", "ai-gai-core")),

    Object("Array<Object>", new MultiLangEnumBridge("object数组", "LoopArrayType_2", "ai-gai-core"));

    private String nCode;

    private MultiLangEnumBridge text;

    private LoopArrayType(String _nCode) {
        this.nCode = _nCode;
    }

    private LoopArrayType(String nCode, MultiLangEnumBridge bridge) {
        this.nCode = nCode;
        this.text = bridge;
    }

    /**
     * Returns the type label, for example "Array<Integer>" for the Integer constant, not the
     * display text.
     */
    public String getValue() {
        return this.nCode;
    }

    /**
     * Text is loaded through the bridge on each call.
     */
    public String getText() {
        return this.text.loadKDString();
    }


}
