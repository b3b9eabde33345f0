/*
 * Maps table identifiers to localized labels; getId returns the table name string, and getName
 * loads its label through the bridge on each call.
 */
package kd.ai.gai.core.enuz.agent;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/**
 * 表格ID枚举
 */
public enum GaiTableEnum {
    /**
     * Only constant; its id is the lowercase table name.
     */
    T_GAI_RUN_STEP_ENTRY("t_gai_run_step_entry",
            new MultiLangEnumBridge("执行步骤", "GaiTableEnum_0", "ai-gai-core")),
    ;

    private final String id;
    private final MultiLangEnumBridge name;

    GaiTableEnum(String id, MultiLangEnumBridge name) {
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
