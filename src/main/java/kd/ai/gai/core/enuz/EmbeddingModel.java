/*
 * Links each supported LLM embedding model to how many texts one call may embed and whether
 * batching is used. parse finds the entry for a given LLM constant.
 */
package kd.ai.gai.core.enuz;

/**
 * 支持的嵌入模型定义
 *
 */
public enum EmbeddingModel {

    /**
     * Only the two models whose batch flag is false have a batch size of 1. Every batched model
     * has a size of 4, 10 or 20.
     */
    AZURE_EMBEDDING_ADA_002_SINGLE(LLM.AZURE_EMBEDDING_ADA_002, 1, false),
    BAIDU_EMBEDDING_V1_BATCH(LLM.BAIDU_EMBEDDING_V1, 10, true),
    AZURE_EMBEDDING_ADA_002_NEW_BATCH(LLM.AZURE_EMBEDDING_ADA_002_BATCH, 20, true),
    KINGDEE_EMBEDDING_BATCH(LLM.KINGDEE_EMBEDDING, 4, true),
    BAIDU_EMBEDDING_BGE_LARGE_ZH_BATCH(LLM.BAIDU_EMBEDDING_BGE_LARGE_ZH, 10, true),
    BAIDU_EMBEDDING_TAO_8K_BATCH(LLM.BAIDU_EMBEDDING_TAO_8K, 1, false),
    KINGDEE_NEW_EMBEDDING_BATCH(LLM.KINGDEE_EMBEDDING_NEW, 10, true),
    DOUBAO_EMBEDDING_BATCH(LLM.DOUBAO_EMBEDDING, 4, true),
    DOUBAO_EMBEDDING_LARGE_BATCH(LLM.DOUBAO_EMBEDDING_LARGE, 4, true),
    SHENGTENG_EMBEDDING_BATCH(LLM.SHENGTENG_EMBEDDING, 10, true),
    TEXT_EMBEDDING_V3_1024_BATCH(LLM.TEXT_EMBEDDING_V3_1024,10, true),
    TEXT_EMBEDDING_V4_1024_BATCH(LLM.TEXT_EMBEDDING_V4_1024, 10, true),
    TEXT_EMBEDDING_V4_1536_BATCH(LLM.TEXT_EMBEDDING_V4_1536, 10, true),
    TEXT_EMBEDDING_V4_2048_BATCH(LLM.TEXT_EMBEDDING_V4_2048, 10, true);

    /**
     * This field and batchSize and batch all have public setters. The constants are shared
     * singletons, so a setter changes the value for every caller and can change what parse
     * returns.
     */
    LLM llm;

    /**
     * 支持的批量执行的大小
     */
    int batchSize;

    /**
     * 是否支持批量执行的标识
     */
    boolean batch;

    /**
     * batchSize and batch are stored independently. The pairing of batch false with size 1 holds
     * only in the constants above, and the setters can break it.
     */
    EmbeddingModel(LLM llm, int batchSize, boolean batch) {
        this.llm = llm;
        this.batchSize = batchSize;
        this.batch = batch;
    }

    public LLM getLlm() {
        return llm;
    }

    public void setLlm(LLM llm) {
        this.llm = llm;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    public boolean isBatch() {
        return batch;
    }

    public void setBatch(boolean batch) {
        this.batch = batch;
    }

    /**
     * Compares LLM constants by reference and returns the first match, or null when no entry names
     * that LLM. For example, parse(LLM.DOUBAO_EMBEDDING) returns DOUBAO_EMBEDDING_BATCH.
     */
    public static EmbeddingModel parse(LLM llm) {
        for (EmbeddingModel embedding : EmbeddingModel.values()) {
            if(embedding.llm == llm) {
                return embedding;
            }
        }
        return null;
    }

}
