/*
 * Lists the separators a user can pick for identifier-based chunking: eleven preset entries plus
 * CUSTOM for a user-defined separator. Each preset copies its identifier string from the
 * RepoPreIdentifierRule constant with the same suffix. Every entry holds a type code ("preset" or
 * "custom"), a localized label and the identifier. parse maps a stored identifier back to its
 * entry, so the value RepoPreIdentifierRule.forVal returns for "zh_period" resolves to
 * PRESET_ZH_PERIOD.
 */
package kd.ai.gai.core.enuz.repo;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public enum RepoChunkIdentifierType {

    /**
     * All preset entries share the same type and label key, so getType and getName cannot tell
     * them apart; only the identifier differs.
     */
    PRESET_LINEBREAK("preset", new MultiLangEnumBridge("预置", "RepoChunkIdentifierType_0", "ai-gai-core"),
            RepoPreIdentifierRule.LINEBREAK.getIdentifier()),

    PRESET_LINEBREAK_DOUBLE("preset", new MultiLangEnumBridge("预置", "RepoChunkIdentifierType_0", "ai-gai-core"),
            RepoPreIdentifierRule.LINEBREAK_DOUBLE.getIdentifier()),

    PRESET_LINEBREAK_TRIPLE("preset", new MultiLangEnumBridge("预置", "RepoChunkIdentifierType_0", "ai-gai-core"),
            RepoPreIdentifierRule.LINEBREAK_TRIPLE.getIdentifier()),

    PRESET_ZH_PERIOD("preset", new MultiLangEnumBridge("预置", "RepoChunkIdentifierType_0", "ai-gai-core"),
            RepoPreIdentifierRule.ZH_PERIOD.getIdentifier()),

    PRESET_ZH_QMARK("preset", new MultiLangEnumBridge("预置", "RepoChunkIdentifierType_0", "ai-gai-core"),
            RepoPreIdentifierRule.ZH_QMARK.getIdentifier()),

    PRESET_ZH_EMARK("preset", new MultiLangEnumBridge("预置", "RepoChunkIdentifierType_0", "ai-gai-core"),
            RepoPreIdentifierRule.ZH_EMARK.getIdentifier()),

    PRESET_ZH_COMMA("preset", new MultiLangEnumBridge("预置", "RepoChunkIdentifierType_0", "ai-gai-core"),
            RepoPreIdentifierRule.ZH_COMMA.getIdentifier()),

    PRESET_ZH_SEMICOLON("preset", new MultiLangEnumBridge("预置", "RepoChunkIdentifierType_0", "ai-gai-core"),
            RepoPreIdentifierRule.ZH_SEMICOLON.getIdentifier()),

    PRESET_EN_PERIOD("preset", new MultiLangEnumBridge("预置", "RepoChunkIdentifierType_0", "ai-gai-core"),
            RepoPreIdentifierRule.EN_PERIOD.getIdentifier()),

    PRESET_EN_QMARK("preset", new MultiLangEnumBridge("预置", "RepoChunkIdentifierType_0", "ai-gai-core"),
            RepoPreIdentifierRule.EN_QMARK.getIdentifier()),

    PRESET_EN_EMARK("preset", new MultiLangEnumBridge("预置", "RepoChunkIdentifierType_0", "ai-gai-core"),
            RepoPreIdentifierRule.EN_EMARK.getIdentifier()),

    /**
     * CUSTOM takes no preset separator from RepoPreIdentifierRule.
     */
    CUSTOM("custom", new MultiLangEnumBridge("自定义", "RepoChunkIdentifierType_1", "ai-gai-core"), "")

    ;

    /**
     * 类型
     * preset 预置
     * custom 自定义
     */
    private String type;

    /**
     * 类型名称
     */
    private MultiLangEnumBridge name;

    /**
     * 具体配置
     */
    private String identifier;

    RepoChunkIdentifierType(String type, MultiLangEnumBridge bridge, String identifier) {
        this.type = type;
        this.name = bridge;
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name.loadKDString();
    }

    private static final RepoChunkIdentifierType[] VALUES = values();

    /**
     * Scans the cached VALUES array and calls equals on each stored identifier. A null argument
     * matches nothing and yields null, as does any unknown text.
     */
    public static RepoChunkIdentifierType parse(String identifier) {
        for (RepoChunkIdentifierType cs : VALUES) {
            if (cs.identifier.equals(identifier)) {
                return cs;
            }
        }
        return null;
    }
}
