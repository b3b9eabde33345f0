/*
 * Enumerates the input, output or two-way direction of a flow parameter. Each constant keeps a
 * multi-language bridge and loads its localized label each time getDisplayName or toString is
 * called.
 */
package kd.ai.gai.core.flow.param.dimension;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/**
 * 数据流向维度 enum
 */
public enum ParamDirection {

    INPUT(new MultiLangEnumBridge("输入","ParamDirection_0","ai-gai-core")),
    OUTPUT(new MultiLangEnumBridge("输出","ParamDirection_1","ai-gai-core")),
    BOTH(new MultiLangEnumBridge("输入/输出","ParamDirection_2","ai-gai-core"));

    private final MultiLangEnumBridge displayName;

    ParamDirection(MultiLangEnumBridge bridge) {
        this.displayName = bridge;
    }

    public String getDisplayName() {
        return displayName.loadKDString();
    }

    @Override
    public String toString() {
        // Returns the localized label rather than the constant name, so string conversion shows
        // display text.
        return displayName.loadKDString();
    }
}
