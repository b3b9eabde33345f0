/*
 * Names the three kinds of prompt use, each pairing a fixed string id with a multi-language
 * display name.
 */
package kd.ai.gai.core.enuz;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/**
 * 大模型的prompt的使用类型.
 */
public enum LLMTaskType {

    /**
     * 任务流种类
     */
    PROCESS("process", new MultiLangEnumBridge("任务流", "LLMTaskType_0", "ai-gai-core")),

    /**
     * 单独提示词种类
     */
    PROMPT("prompt", new MultiLangEnumBridge("提示词", "LLMTaskType_1", "ai-gai-core")),

    /**
     * 智能体种类
     */
    AGENT("agent", new MultiLangEnumBridge("智能体", "LLMTaskType_2", "ai-gai-core"));


    private final String id;
    private final MultiLangEnumBridge name;


    LLMTaskType(String id, MultiLangEnumBridge bridge) {
        this.id = id;
        this.name = bridge;
    }

    public String getId() {
        return id;
    }

    /**
     * Loads the display text from the bridge on each call; getId returns the fixed string key
     * instead.
     */
    public String getName() {
        return this.name.loadKDString();
    }
}
