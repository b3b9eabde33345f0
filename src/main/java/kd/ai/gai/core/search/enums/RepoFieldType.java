/*
 * Enumerates repository field types; string is the only one. getValue returns its code and getName
 * loads its localized label through MultiLangEnumBridge.
 */
package kd.ai.gai.core.search.enums;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/**
 * 知识库字段类型
 *
 */
public enum RepoFieldType {

    STRING("string", new MultiLangEnumBridge("字符串", "RepoFieldType_0", "ai-gai-core"));


    private final String value;

    private final MultiLangEnumBridge name;

    public String getValue() {
        return value;
    }

    public String getName() {
        return name.loadKDString();
    }

    RepoFieldType(String value, MultiLangEnumBridge name) {
        this.value = value;
        this.name = name;
    }
}
