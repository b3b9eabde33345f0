/*
 * Enumerates where a parameter value comes from: a constant, a reference or a dynamic value. Each
 * constant wraps a multi-language bridge that loads its localized label on every display call.
 */
package kd.ai.gai.core.flow.param.dimension;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/**
 * 来源维度 enum
 */
public enum ParamSource {

    CONSTANT(new MultiLangEnumBridge("常量","ParamSource_0","ai-gai-core")),
    REFERENCE(new MultiLangEnumBridge("引用","ParamSource_1","ai-gai-core")),
    DYNAMIC(new MultiLangEnumBridge("动态","ParamSource_2","ai-gai-core")),
    ;

    private final MultiLangEnumBridge displayName;


    ParamSource(MultiLangEnumBridge bridge) {
        this.displayName =  bridge;

    }

    public String getDisplayName() {
        return displayName.loadKDString();
    }

    @Override
    public String toString() {
        // Returns the same localized text as getDisplayName, not the enum name.
        return displayName.loadKDString();
    }
}
