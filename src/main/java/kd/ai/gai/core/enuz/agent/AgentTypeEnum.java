/*
 * Names the agent types with their stored ids, which differ from the constant names: SYSTEM is
 * stored as "preset" and REPORT_GEN as "aicreator". getName resolves the localized label on every
 * call.
 */
package kd.ai.gai.core.enuz.agent;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public enum AgentTypeEnum {
    SYSTEM("preset",
            new MultiLangEnumBridge("系统", "AgentTypeEnum_0", "ai-gai-core")),
    CUSTOM("custom",
            new MultiLangEnumBridge( "自定义", "AgentTypeEnum_1", "ai-gai-core")),
    REPORT_GEN("aicreator",
            new MultiLangEnumBridge( "报告生成", "AgentTypeEnum_2", "ai-gai-core")),
    ;

    private final String id;
    private final MultiLangEnumBridge name;

    AgentTypeEnum(String id, MultiLangEnumBridge bridge) {
        this.id = id;
        this.name = bridge;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name.loadKDString();
    }
}
