/*
 * Enumerates control strategies keyed by string ids with localized labels; getName loads the label
 * through the bridge on each call.
 */
package kd.ai.gai.core.enuz.agent;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public enum CtrlStrategyEnum {
    /**
     * Ids are strings, not numbers, and they skip values: "1", "2", "5", "6", "7". Compare them
     * with equals; the enum has no lookup that maps an id back to a constant.
     */
    GRADUAL("1",
            new MultiLangEnumBridge("逐级分配", "CtrlStrategyEnum_0", "ai-gai-core")),
    FREE("2",
            new MultiLangEnumBridge( "自由分配", "CtrlStrategyEnum_1", "ai-gai-core")),
    ALL("5",
            new MultiLangEnumBridge("全局共享", "CtrlStrategyEnum_2", "ai-gai-core")),
    CTRL_SHARE("6",
            new MultiLangEnumBridge("管控范围内共享", "CtrlStrategyEnum_3", "ai-gai-core")),
    PRIVATE("7",
            new MultiLangEnumBridge("私有", "CtrlStrategyEnum_4", "ai-gai-core")),
    ;

    private final String id;
    private final MultiLangEnumBridge name;

    CtrlStrategyEnum(String id, MultiLangEnumBridge name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name.loadKDString();
    }
}
