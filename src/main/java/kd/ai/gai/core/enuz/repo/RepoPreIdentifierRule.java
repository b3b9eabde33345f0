/*
 * Holds the preset separators, each with an identifier string, a short key (val) and a localized
 * label. forVal and forIdentifier convert between key and identifier in either direction by
 * scanning the shared VALUES array. RepoChunkIdentifierType copies these identifiers into its
 * preset entries.
 */
package kd.ai.gai.core.enuz.repo;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public enum RepoPreIdentifierRule {

    /**
     * 标识符预设值
     */
    LINEBREAK("\\n", "lineBreak", new MultiLangEnumBridge("换行", "RepoPreIdentifierRule_0", "ai-gai-core")),
    LINEBREAK_DOUBLE("\\n\\n", "lineBreak_double", new MultiLangEnumBridge("双换行", "RepoPreIdentifierRule_1", "ai-gai-core")),
    LINEBREAK_TRIPLE("\\n\\n\\n", "lineBreak_triple", new MultiLangEnumBridge("三换行", "RepoPreIdentifierRule_2", "ai-gai-core")),
    ZH_PERIOD("。", "zh_period", new MultiLangEnumBridge("中文句号", "RepoPreIdentifierRule_3", "ai-gai-core")),
    ZH_QMARK("？", "zh_qmark", new MultiLangEnumBridge("中文问号", "RepoPreIdentifierRule_4", "ai-gai-core")),
    ZH_EMARK("！", "zh_emark", new MultiLangEnumBridge("中文叹号", "RepoPreIdentifierRule_5", "ai-gai-core")),
    ZH_COMMA("，", "zh_comma", new MultiLangEnumBridge("中文逗号", "RepoPreIdentifierRule_6", "ai-gai-core")),
    ZH_SEMICOLON("；", "zh_semicolon", new MultiLangEnumBridge("中文分号", "RepoPreIdentifierRule_7", "ai-gai-core")),
    EN_PERIOD("\\.", "en_period", new MultiLangEnumBridge("英文句号", "RepoPreIdentifierRule_8", "ai-gai-core")),
    EN_QMARK("\\?", "en_qmark", new MultiLangEnumBridge("英文问号", "RepoPreIdentifierRule_9", "ai-gai-core")),
    EN_EMARK("!", "en_emark", new MultiLangEnumBridge("英文叹号", "RepoPreIdentifierRule_10", "ai-gai-core"))

    ;

    private final String identifier;

    private final String val;

    private final MultiLangEnumBridge name;

    public String getIdentifier() {
        return identifier;
    }

    public String getName() {
        return name.loadKDString();
    }

    public String getVal() {
        return val;
    }

    RepoPreIdentifierRule(String id,String val, MultiLangEnumBridge bridge) {
        this.identifier = id;
        this.val = val;
        this.name = bridge;
    }


    /**
     * Shared array built once; writing into it affects both lookups below.
     */
    public static final RepoPreIdentifierRule[] VALUES = RepoPreIdentifierRule.values();

    /**
     * Returns the identifier for a key, e.g. "zh_comma" gives "，", or null for an unknown key.
     * Because equals is called on the argument, a null key throws NullPointerException.
     */
    public static String forVal(String val) {
        for (RepoPreIdentifierRule identifierRule : VALUES) {
            if (val.equals(identifierRule.val)) {
                return identifierRule.identifier;
            }
        }
        return null;
    }

    /**
     * Inverse of forVal: "！" gives "zh_emark". A null argument likewise throws
     * NullPointerException.
     */
    public static String forIdentifier(String identifier) {
        for (RepoPreIdentifierRule identifierRule : VALUES) {
            if (identifier.equals(identifierRule.identifier)) {
                return identifierRule.val;
            }
        }
        return null;
    }
}
