/*
 * Gives each embedding model listed here a maximum chunk length, keyed by the name taken from the
 * matching LLM constant. Both values are fixed when the enum is initialized and are read through
 * getters. No lookup by model name is offered here, so a caller has to scan values().
 */
package kd.ai.gai.core.enuz.repo;

import kd.ai.gai.core.enuz.LLM;

public enum EmbeddingChunkMaxLengthRule {
    //baidu
    BAIDU_EMBEDDING_V1(LLM.BAIDU_EMBEDDING_V1.getName(), 600), //“分割规则”最大600
    //azure
    AZURE_EMBEDDING_ADA_002(LLM.AZURE_EMBEDDING_ADA_002.getName(), 5000),
    BAIDU_EMBEDDING_BGE_LARGE_ZH(LLM.BAIDU_EMBEDDING_BGE_LARGE_ZH.getName(), 800),
    BAIDU_EMBEDDING_TAO_8K(LLM.BAIDU_EMBEDDING_TAO_8K.getName(), 12000),//最多12000
    //金蝶
    KINGDEE_EMBEDDING(LLM.KINGDEE_EMBEDDING.getName(), 400), //400
    KINGDEE_NEW_EMBEDDING(LLM.KINGDEE_EMBEDDING_NEW.getName(), 600), //600
    //生腾
    SHENGTENG_EMBEDDING(LLM.SHENGTENG_EMBEDDING.getName(),600), //600
    /**
     * The three TEXT_EMBEDDING entries at 1024 and 1536 share a limit of 2000.
     */
    TEXT_EMBEDDING_V3_1024(LLM.TEXT_EMBEDDING_V3_1024.getName(), 2000),
    TEXT_EMBEDDING_V4_1024(LLM.TEXT_EMBEDDING_V4_1024.getName(), 2000),
    TEXT_EMBEDDING_V4_1536(LLM.TEXT_EMBEDDING_V4_1536.getName(), 2000),
    /**
     * The 2048 variant allows 3000, which is the only limit in the TEXT_EMBEDDING group above
     * 2000.
     */
    TEXT_EMBEDDING_V4_2048(LLM.TEXT_EMBEDDING_V4_2048.getName(), 3000)
    ;

    /**
     * Taken from the LLM constant's getName() when this enum is initialized, so it carries
     * whatever name that constant reports.
     */
    private final String embeddingType;
    private final int maxValue;


    public String getEmbeddingType() {
        return embeddingType;
    }

    public int getMaxValue() {
        return maxValue;
    }

    EmbeddingChunkMaxLengthRule(String embeddingType, int maxValue) {
        this.embeddingType = embeddingType;
        this.maxValue = maxValue;
    }

}
