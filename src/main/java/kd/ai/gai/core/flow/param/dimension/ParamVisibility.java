/*
 * Enumerates whether a flow parameter is private or public. Each constant holds a multi-language
 * bridge, and getDisplayName and toString both load its localized label on every call.
 */
package kd.ai.gai.core.flow.param.dimension;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/**
 * 可见性维度 enum
 */
public enum ParamVisibility {

    PRIVATE(new MultiLangEnumBridge("私有","ParamVisibility_0","ai-gai-core")),
    PUBLIC(new MultiLangEnumBridge("公开","ParamVisibility_1","ai-gai-core"));

    private final MultiLangEnumBridge displayName;

    ParamVisibility(MultiLangEnumBridge bridge) {
        this.displayName = bridge;
    }

    public String getDisplayName() {
        return displayName.loadKDString();
    }

    @Override
    public String toString() {
        return displayName.loadKDString();
    }
}
