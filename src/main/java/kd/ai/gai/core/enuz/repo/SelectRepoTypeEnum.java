/*
 * Enumerates the knowledge-base types a user can select, each with a final id string and a
 * localized name loaded on every getName call. No lookup from id is defined here, so callers
 * compare getId with their own values.
 */
package kd.ai.gai.core.enuz.repo;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/**
 * @description 知识库类型【通用知识库、元模型知识库、可选知识库、动态知识库】
 */
public enum SelectRepoTypeEnum {

    /**
     * 通用知识库
     */
    UNIVERSAL("universal", new MultiLangEnumBridge("通用知识库", "SelectRepoTypeEnum_0", "ai-gai-core")),
    /**
     * 元模型知识库
     */
    META("meta", new MultiLangEnumBridge("元模型知识库", "SelectRepoTypeEnum_1", "ai-gai-core")),
    /**
     * 动态知识库(文档型)
     */
    DYNAMIC("dynamic", new MultiLangEnumBridge("动态知识库(文档型)", "SelectRepoTypeEnum_2", "ai-gai-core")),

    /**
     * 可选知识库(文档型)
     */
    SELECT("select", new MultiLangEnumBridge("文档型知识库", "SelectRepoTypeEnum_3", "ai-gai-core")),
    /**
     * 动态知识库(通用型)
     */
    DYNAMIC_UNIVERSAL("dynamic_universal", new MultiLangEnumBridge("动态知识库(通用型)", "SelectRepoTypeEnum_4", "ai-gai-core"));

    private final String id;

    private final MultiLangEnumBridge name;

    SelectRepoTypeEnum(String id, MultiLangEnumBridge name) {
        this.id = id;
        this.name = name;
    }

    /**
     * The id does not vary with locale, unlike the text getName returns.
     */
    public String getId() {
        return id;
    }

    public String getName() {
        return name.loadKDString();
    }


}
