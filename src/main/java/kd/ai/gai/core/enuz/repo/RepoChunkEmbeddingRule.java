/*
 * Pairs each embedding model with each chunking strategy and the minimum and maximum chunk size to
 * use for that pairing. Forty-two constants cover fourteen LLM values times the three
 * RepoChunkStrategy values, one row per pair, so parse finds at most one match. Callers look a
 * rule up with parse(llm, strategy) and read the sizes from the getters. The setters write into
 * the enum constant itself, so a change is seen by every later caller in the same JVM.
 */
package kd.ai.gai.core.enuz.repo;

import kd.ai.gai.core.enuz.LLM;

/**
 * 切分与模型的组合方式
 */
public enum RepoChunkEmbeddingRule {

    /**
     * Fixed-length rows: every one uses minSize 1 and a maxSize between 300 and 512, the largest
     * being BAIDU_TAO_8K at 512.
     */
    AZURE_002_BASE_SPLIT(LLM.AZURE_EMBEDDING_ADA_002, 1, 400, RepoChunkStrategy.BASE_FIXED_LENGTH),

    AZURE_002NEW_BASE_SPLIT(LLM.AZURE_EMBEDDING_ADA_002_BATCH, 1, 400, RepoChunkStrategy.BASE_FIXED_LENGTH),

    BAIDU_BASE_SPLIT(LLM.BAIDU_EMBEDDING_V1, 1, 300, RepoChunkStrategy.BASE_FIXED_LENGTH),

    BAIDU_BGE_LARGE_ZH_BASE_SPLIT(LLM.BAIDU_EMBEDDING_BGE_LARGE_ZH, 1, 300, RepoChunkStrategy.BASE_FIXED_LENGTH),

    BAIDU_TAO_8K_BASE_SPLIT(LLM.BAIDU_EMBEDDING_TAO_8K, 1, 512, RepoChunkStrategy.BASE_FIXED_LENGTH),

    KINGDEE_BASE_SPLIT(LLM.KINGDEE_EMBEDDING, 1, 400, RepoChunkStrategy.BASE_FIXED_LENGTH),

    KINGDEE_NEW_BASE_SPLIT(LLM.KINGDEE_EMBEDDING_NEW, 1, 300, RepoChunkStrategy.BASE_FIXED_LENGTH),

    SHENGTENG_BASE_SPLIT(LLM.SHENGTENG_EMBEDDING, 1, 300, RepoChunkStrategy.BASE_FIXED_LENGTH),

    DOUBAO_EMBEDDING_BASE_SPLIT(LLM.DOUBAO_EMBEDDING, 1, 300, RepoChunkStrategy.BASE_FIXED_LENGTH),

    DOUBAO_EMBEDDING_LARGE_BASE_SPLIT(LLM.DOUBAO_EMBEDDING_LARGE, 1, 300, RepoChunkStrategy.BASE_FIXED_LENGTH),


    TEXT_EMBEDDING_V3_1024_BASE_SPLIT(LLM.TEXT_EMBEDDING_V3_1024, 1, 300, RepoChunkStrategy.BASE_FIXED_LENGTH),

    TEXT_EMBEDDING_V4_1024_BASE_SPLIT(LLM.TEXT_EMBEDDING_V4_1024, 1, 300, RepoChunkStrategy.BASE_FIXED_LENGTH),

    TEXT_EMBEDDING_V4_1536_BASE_SPLIT(LLM.TEXT_EMBEDDING_V4_1536, 1, 300, RepoChunkStrategy.BASE_FIXED_LENGTH),

    TEXT_EMBEDDING_V4_2048_BASE_SPLIT(LLM.TEXT_EMBEDDING_V4_2048, 1, 300, RepoChunkStrategy.BASE_FIXED_LENGTH),

    /**
     * Customize rows raise the upper bound above the fixed-length row for most models, e.g.
     * AZURE_002 goes from 400 to 2000 and KINGDEE_NEW from 300 to 8192, while DOUBAO_EMBEDDING
     * stays at 300.
     */
    AZURE_002_CUSTOMIZE(LLM.AZURE_EMBEDDING_ADA_002, 1, 2000, RepoChunkStrategy.CUSTOMIZE),

    AZURE_002NEW_CUSTOMIZE(LLM.AZURE_EMBEDDING_ADA_002_BATCH, 1, 2000, RepoChunkStrategy.CUSTOMIZE),

    BAIDU_CUSTOMIZE(LLM.BAIDU_EMBEDDING_V1, 1, 350, RepoChunkStrategy.CUSTOMIZE),

    BAIDU_BGE_LARGE_ZH_CUSTOMIZE(LLM.BAIDU_EMBEDDING_BGE_LARGE_ZH, 1, 512, RepoChunkStrategy.CUSTOMIZE),

    BAIDU_TAO_8K_CUSTOMIZE(LLM.BAIDU_EMBEDDING_TAO_8K, 1, 5000, RepoChunkStrategy.CUSTOMIZE),

    KINGDEE_CUSTOMIZE(LLM.KINGDEE_EMBEDDING, 1, 350, RepoChunkStrategy.CUSTOMIZE),

    KINGDEE_NEW_CUSTOMIZE(LLM.KINGDEE_EMBEDDING_NEW, 1, 8192, RepoChunkStrategy.CUSTOMIZE),

    SHENGTENG_CUSTOMIZE(LLM.SHENGTENG_EMBEDDING, 1, 350, RepoChunkStrategy.CUSTOMIZE),

    DOUBAO_EMBEDDING_CUSTOMIZE(LLM.DOUBAO_EMBEDDING, 1, 300, RepoChunkStrategy.CUSTOMIZE),

    DOUBAO_EMBEDDING_LARGE_CUSTOMIZE(LLM.DOUBAO_EMBEDDING_LARGE, 1, 512, RepoChunkStrategy.CUSTOMIZE),

    TEXT_EMBEDDING_V3_1024_CUSTOMIZE(LLM.TEXT_EMBEDDING_V3_1024, 1, 512, RepoChunkStrategy.CUSTOMIZE),

    TEXT_EMBEDDING_V4_1024_CUSTOMIZE(LLM.TEXT_EMBEDDING_V4_1024, 1, 512, RepoChunkStrategy.CUSTOMIZE),

    TEXT_EMBEDDING_V4_1536_CUSTOMIZE(LLM.TEXT_EMBEDDING_V4_1536, 1, 512, RepoChunkStrategy.CUSTOMIZE),

    TEXT_EMBEDDING_V4_2048_CUSTOMIZE(LLM.TEXT_EMBEDDING_V4_2048, 1, 512, RepoChunkStrategy.CUSTOMIZE),

    /**
     * Identifier rows raise minSize to 50 for the models listed before the TEXT_EMBEDDING entries.
     * Their maxSize is at least as large as the same model's other rows, up to 12000 for
     * BAIDU_TAO_8K.
     */
    AZURE_002_IDENTIFIER(LLM.AZURE_EMBEDDING_ADA_002, 50, 5000, RepoChunkStrategy.IDENTIFIER),

    AZURE_002NEW_IDENTIFIER(LLM.AZURE_EMBEDDING_ADA_002_BATCH, 50, 5000, RepoChunkStrategy.IDENTIFIER),

    BAIDU_IDENTIFIER(LLM.BAIDU_EMBEDDING_V1, 50, 600, RepoChunkStrategy.IDENTIFIER),

    BAIDU_BGE_LARGE_ZH_IDENTIFIER(LLM.BAIDU_EMBEDDING_BGE_LARGE_ZH, 50, 800, RepoChunkStrategy.IDENTIFIER),

    BAIDU_TAO_8K_IDENTIFIER(LLM.BAIDU_EMBEDDING_TAO_8K, 50, 12000, RepoChunkStrategy.IDENTIFIER),

    KINGDEE_IDENTIFIER(LLM.KINGDEE_EMBEDDING, 50, 400, RepoChunkStrategy.IDENTIFIER),

    KINGDEE_NEW_IDENTIFIER(LLM.KINGDEE_EMBEDDING_NEW, 50, 8192, RepoChunkStrategy.IDENTIFIER),

    SHENGTENG_IDENTIFIER(LLM.SHENGTENG_EMBEDDING, 50, 600, RepoChunkStrategy.IDENTIFIER),

    DOUBAO_EMBEDDING_IDENTIFIER(LLM.DOUBAO_EMBEDDING, 50, 600, RepoChunkStrategy.IDENTIFIER),

    DOUBAO_EMBEDDING_LARGE_IDENTIFIER(LLM.DOUBAO_EMBEDDING_LARGE, 50, 600, RepoChunkStrategy.IDENTIFIER),

    /**
     * The TEXT_EMBEDDING identifier rows keep minSize 1 instead of 50, with maxSize 2000.
     */
    TEXT_EMBEDDING_V3_1024_IDENTIFIER(LLM.TEXT_EMBEDDING_V3_1024, 1, 2000, RepoChunkStrategy.IDENTIFIER),

    TEXT_EMBEDDING_V4_1024_IDENTIFIER(LLM.TEXT_EMBEDDING_V4_1024, 1, 2000, RepoChunkStrategy.IDENTIFIER),

    TEXT_EMBEDDING_V4_1536_IDENTIFIER(LLM.TEXT_EMBEDDING_V4_1536, 1, 2000, RepoChunkStrategy.IDENTIFIER),

    TEXT_EMBEDDING_V4_2048_IDENTIFIER(LLM.TEXT_EMBEDDING_V4_2048, 1, 2000, RepoChunkStrategy.IDENTIFIER);

    /**
     * These fields are not final, so the setters below can rewrite them on the singleton constant.
     */
    private LLM llm;
    private int minSize;
    private int maxSize;
    private RepoChunkStrategy chunkStrategy;

    RepoChunkEmbeddingRule(LLM llm, int minSize, int maxSize, RepoChunkStrategy chunkStrategy) {
        this.llm = llm;
        this.minSize = minSize;
        this.maxSize = maxSize;
        this.chunkStrategy = chunkStrategy;
    }

    public int getMinSize() {
        return minSize;
    }

    public void setMinSize(int minSize) {
        this.minSize = minSize;
    }

    public RepoChunkStrategy getChunkStrategy() {
        return chunkStrategy;
    }

    public void setChunkStrategy(RepoChunkStrategy chunkStrategy) {
        this.chunkStrategy = chunkStrategy;
    }

    public int getMaxSize() {
        return maxSize;
    }

    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

    public LLM getLlm() {
        return llm;
    }

    public void setLlm(LLM llm) {
        this.llm = llm;
    }

    /**
     * Scans the constants in declaration order and compares both enum values by identity. It
     * returns the matching row, or null when no row has both values. Example:
     * parse(LLM.BAIDU_EMBEDDING_V1, RepoChunkStrategy.CUSTOMIZE) returns BAIDU_CUSTOMIZE, giving
     * minSize 1 and maxSize 350.
     */
    public static RepoChunkEmbeddingRule parse(LLM llm, RepoChunkStrategy type) {
        for (RepoChunkEmbeddingRule rule : RepoChunkEmbeddingRule.values()) {
            if (rule.llm == llm && rule.chunkStrategy == type) {
                return rule;
            }
        }
        return null;
    }

    /**
     * This array is built once at class load. values() returns a fresh copy on every call, but
     * this array is shared, so writing into it changes what every reader sees.
     */
    public static final RepoChunkEmbeddingRule[] VALUE = RepoChunkEmbeddingRule.values();

}
