/*
 * Roles a data source field can play, time, dimension or metric, each with a string id and a
 * localized display name.
 */
package kd.ai.gai.core.nl2api.enumtype;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public enum FieldRoleEnum {

    /**
     * TIME - 时间字段
     */
    TIME("TIME",new MultiLangEnumBridge("时间", "FieldRoleEnum_0", "ai-gai-core")),
    /**
     * DIM - 维度字段
     */
    DIM("DIM",new MultiLangEnumBridge("维度", "FieldRoleEnum_1", "ai-gai-core")),
    /**
     * METRIC - 指标字段（度量字段）
     */
    METRIC("METRIC",new MultiLangEnumBridge("度量", "FieldRoleEnum_2", "ai-gai-core"));

    private final String id;

    private final MultiLangEnumBridge name;

    private FieldRoleEnum(String id, MultiLangEnumBridge name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Same text as the constant name, for example "METRIC".
     */
    public String getId() {
        return this.id;
    }

    /**
     * Localized text is loaded on each call.
     */
    public String getName() {
        return this.name.loadKDString();
    }
}
