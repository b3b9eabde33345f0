/*
 * Maps the two creator kinds, user and assistant, to the string codes "0" and "1", each with a
 * translatable label.
 */
package kd.ai.gai.core.enuz.agent;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public enum PurposeEnum {
    USER("0", new MultiLangEnumBridge("用户创建","PurposeEnum_0", "ai-gai-core")),
    ASSISTANT("1", new MultiLangEnumBridge("助手创建","PurposeEnum_1", "ai-gai-core"));

    private final String id;
    private final MultiLangEnumBridge name;

    PurposeEnum(String id,MultiLangEnumBridge biz) {
        this.id = id;
        this.name = biz;
    }

    /**
     * The code is a string, so compare it with equals, not as a number.
     */
    public String getId() {
        return id;
    }

    public String getName() {
        return name.loadKDString();
    }

}
