/*
 * Carries one text chunk through reranking. It is built with an id and text, and the score and
 * three token counts are filled in afterwards by setters. Equality and hashing use only the id and
 * text, so the same chunk compares equal and hashes the same before and after scoring.
 */
package kd.ai.gai.core.domain.dto;

import java.io.Serializable;
import java.util.Objects;

/**
 * 重排片段：待重排的文本及其 id，重排后带上相关度分数和本次调用消耗的 token。
 * Two chunks are equal when id and text are, so duplicates can be dropped before reranking.
 */
public class RerankChunk implements Serializable {

    private static final long serialVersionUID = 1L;

    private String chunkId;
    private String chunk;
    /**
     * Score and token counts are boxed, so they stay null until set, which keeps an unscored chunk
     * apart from one scored 0.
     */
    private Float relevanceScore;
    private Long promptTokens;
    private Long completionTokens;
    private Long totalTokens;

    public RerankChunk() {
    }

    public RerankChunk(String chunkId, String chunk) {
        this.chunkId = chunkId;
        this.chunk = chunk;
    }

    public String getChunkId() {
        return chunkId;
    }

    public void setChunkId(String chunkId) {
        this.chunkId = chunkId;
    }

    public String getChunk() {
        return chunk;
    }

    public void setChunk(String chunk) {
        this.chunk = chunk;
    }

    public Float getRelevanceScore() {
        return relevanceScore;
    }

    public void setRelevanceScore(Float relevanceScore) {
        this.relevanceScore = relevanceScore;
    }

    public Long getPromptTokens() {
        return promptTokens;
    }

    public void setPromptTokens(Long promptTokens) {
        this.promptTokens = promptTokens;
    }

    public Long getCompletionTokens() {
        return completionTokens;
    }

    public void setCompletionTokens(Long completionTokens) {
        this.completionTokens = completionTokens;
    }

    public Long getTotalTokens() {
        return totalTokens;
    }

    public void setTotalTokens(Long totalTokens) {
        this.totalTokens = totalTokens;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof rejects null and accepts subclasses, so equals(null) returns false.
        if (!(o instanceof RerankChunk)) {
            return false;
        }
        RerankChunk other = (RerankChunk) o;
        // Objects.equals treats two null ids, or two null texts, as equal; for example, two chunks
        // with id "a" and text "x" are equal even if their scores are 0.9 and 0.2.
        return Objects.equals(chunkId, other.chunkId) && Objects.equals(chunk, other.chunk);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, so equal chunks always share a hash
        // code, as HashSet and HashMap require; changing the id or text after the chunk is put in
        // such a set leaves the set unable to find it.
        return Objects.hash(chunkId, chunk);
    }
}
