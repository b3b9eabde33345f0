/*
 * Lists the vector stores a repo schema can record, pairing each stored code with a display name;
 * getValue yields the persisted code and getName yields the label, loaded through the bridge on
 * each call.
 */
package kd.ai.gai.core.search.enums;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/**
 * 向量库类型
 *
 */
public enum VectorDbType {

    /**
     * value is what gai_repo_schema.vector_db_type stores: the store that was active
     * (MilvusService.enableVDB) when the schema was saved.
     */
    VDB("vdb", new MultiLangEnumBridge("平台向量库", "VectorDbType_0", "ai-gai-core")),
    MILVUS("milvus", new MultiLangEnumBridge("Milvus向量库", "VectorDbType_1", "ai-gai-core"));

    private final String value;

    private final MultiLangEnumBridge name;

    /**
     * Returns "vdb" or "milvus"; compare stored schema values with this, not with getName, which
     * returns display text.
     */
    public String getValue() {
        return value;
    }

    public String getName() {
        return name.loadKDString();
    }

    VectorDbType(String value, MultiLangEnumBridge name) {
        this.value = value;
        this.name = name;
    }
}
