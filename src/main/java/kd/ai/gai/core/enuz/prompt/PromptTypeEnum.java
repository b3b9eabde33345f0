/*
 * Separates a plain prompt from a prompt template, each with a string id returned by getId() and a
 * display name loaded from its MultiLangEnumBridge by getName().
 */
package kd.ai.gai.core.enuz.prompt;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/**
 * @description: 提示词类型
 */
public enum PromptTypeEnum {

    PROMPT("prompt", new MultiLangEnumBridge("提示词","PromptTypeEnum_0","ai-gai-core")),
    TEMPLATE("template", new MultiLangEnumBridge("提示词模板","PromptTypeEnum_1","ai-gai-core"));

    private final String id;
    private final MultiLangEnumBridge name;

    PromptTypeEnum(String id,MultiLangEnumBridge bridge) {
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
