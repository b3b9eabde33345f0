/*
 * Lists the full-text search engines a repo schema can name, pairing each stored code with a
 * display name; getValue gives the code to persist and getName gives the label.
 */
package kd.ai.gai.core.search.enums;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/**
 * 全文检索引擎类型
 *
 */
public enum FullSearchType {

    /**
     * value is what gai_repo_schema.full_search_type stores.
     */
    ES("es", new MultiLangEnumBridge("全文检索引擎", "FullSearchType_0", "ai-gai-core"));

    private final String value;

    private final MultiLangEnumBridge name;

    public String getValue() {
        return value;
    }

    public String getName() {
        // The label is loaded through the bridge on every call, not cached in the constant.
        return name.loadKDString();
    }

    FullSearchType(String value, MultiLangEnumBridge name) {
        this.value = value;
        this.name = name;
    }
}
