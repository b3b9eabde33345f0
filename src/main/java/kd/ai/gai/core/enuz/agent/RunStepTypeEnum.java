/*
 * Names the kinds of step in an agent run (retrieval, tool call, thought, model generation), each
 * with a stored id and a translatable label.
 */
package kd.ai.gai.core.enuz.agent;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public enum RunStepTypeEnum {

    RETRIEVAL("retrieval", new MultiLangEnumBridge( "检索","RunStepTypeEnum_0", "ai-gai-core")),
    ACTION("action",new MultiLangEnumBridge( "工具调用","RunStepTypeEnum_1", "ai-gai-core")),
    THOUGHT("thought",new MultiLangEnumBridge( "思考","RunStepTypeEnum_2", "ai-gai-core")),
    LLM_GENERATION("llm_generation",new MultiLangEnumBridge( "大语言模型生成","RunStepTypeEnum_3", "ai-gai-core"));

    private final String id;
    private final MultiLangEnumBridge name;

    RunStepTypeEnum(String id, MultiLangEnumBridge name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    /**
     * The label is resolved through loadKDString on each call.
     */
    public String getName() {
        return name.loadKDString();
    }


    /**
     * Linear scan with exact, case-sensitive equals; "Action" or null finds nothing and returns
     * null.
     */
    public static RunStepTypeEnum fromId(String id) {
        for (RunStepTypeEnum statusEnum : RunStepTypeEnum.values()) {
            if (statusEnum.getId().equals(id)) {
                return statusEnum;
            }
        }
        return null;
    }
}
