/*
 * Bill status codes, each pairing a one-letter stored id with a display name that is localized
 * through MultiLangEnumBridge.
 */
package kd.ai.gai.core.nl2api.enumtype;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public enum BillStatusEnum {

    /**
     * A - 暂存
     */
    STAGING("A",new MultiLangEnumBridge("暂存", "BillStatusEnum_0", "ai-gai-core")),
    /**
     * B - 已提交
     */
    SUBMITTED("B",new MultiLangEnumBridge("已提交", "BillStatusEnum_1", "ai-gai-core")),
    /**
     * C - 已审核
     */
    AUDITED("C", new MultiLangEnumBridge("已审核", "BillStatusEnum_2", "ai-gai-core"));

    /**
     * One-letter code: "A", "B" or "C".
     */
    private final String id;

    private final MultiLangEnumBridge name;

    private BillStatusEnum(String id, MultiLangEnumBridge name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return this.id;
    }

    /**
     * The localized text is resolved on every call rather than cached.
     */
    public String getName() {
        return this.name.loadKDString();
    }
}
