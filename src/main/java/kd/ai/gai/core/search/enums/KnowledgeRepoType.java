/*
 * Enumerates the two knowledge repository kinds, table and level. Each constant pairs a lowercase
 * code from getValue with a localized label that getName loads through MultiLangEnumBridge on
 * every call.
 */
package kd.ai.gai.core.search.enums;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/**
 * 知识库类型
 *
 */
public enum KnowledgeRepoType {

    TABLE("table", new MultiLangEnumBridge("表格知识库", "KnowledgeRepoType_0", "ai-gai-core")),
    LEVEL("level", new MultiLangEnumBridge("层级知识库", "KnowledgeRepoType_1", "ai-gai-core"));


    private final String value;

    private final MultiLangEnumBridge name;

    public String getValue() {
        return value;
    }

    public String getName() {
        return name.loadKDString();
    }

    KnowledgeRepoType(String value, MultiLangEnumBridge name) {
        this.value = value;
        this.name = name;
    }
}
