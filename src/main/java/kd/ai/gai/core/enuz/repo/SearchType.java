package kd.ai.gai.core.enuz.repo;

/**
 * 知识库检索方式。Callers compare the stored string with toString() ignoring case, and store the
 * constant itself (its name) in the repo's search_type field.
 */
public enum SearchType {
    // 向量检索
    VECTOR,
    // 关键字（全文）检索
    KEYWORD,
    // 混合检索
    HYBRID,
}
