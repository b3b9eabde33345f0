/*
 * Lists knowledge-base types by string id with a localized name, and maps an id string to its
 * constant or to its name.
 */
package kd.ai.gai.core.enuz;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/**
 * 知识库的类型定义枚举类
 */
public enum RepoTypeEnum {

    QA("qa", new MultiLangEnumBridge("文档问答",  "RepoTypeEnum_0", "ai-gai-core")),
    KD_CODE_GEN("kd_code_gen", new MultiLangEnumBridge("代码生成",  "RepoTypeEnum_1", "ai-gai-core"));

    private final String id;
    private final MultiLangEnumBridge name;

    RepoTypeEnum(String id, MultiLangEnumBridge name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name.loadKDString();
    }

    /**
     * 根据id获取枚举实例
     */
    public static RepoTypeEnum fromId(String id) {
        for (RepoTypeEnum e : values()) {
            // Compares with the constant's id as receiver, so a null argument matches nothing and
            // yields null; matching is case-sensitive, so "QA" does not find QA.
            if (e.getId().equals(id)) {
                return e;
            }
        }
        return null;
    }

    /**
     * 获取name
     */
    public static String getName(String type) {
        // Static counterpart to the instance getName(): returns null for an unknown or null id
        // instead of throwing.
        RepoTypeEnum repoType = fromId(type);
        if (repoType != null) {
            return repoType.getName();
        }
        return null;
    }
}
