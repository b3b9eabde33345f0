/*
 * Carries a row-search request as a serialisable bean: the target schema id, the query text, how
 * many results to return, a similarity value and whether to rerank. It is filled through the full
 * constructor or field by field through setters, and no value is checked here.
 */
package kd.ai.gai.core.search.index.param.structured;

import java.io.Serializable;

/**
 * Row search in a structured knowledge base, identified by its schema id.
 */
public class SearchStructuredDataParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A wrapper type, so it stays null when the no-argument constructor is used.
     */
    private Long repoSchemaId;
    private String query;
    /**
     * Primitive, so an unset value reads as 0 and cannot be told apart from an explicit 0.
     */
    private int topK;
    /**
     * Likewise 0.0f when unset; the class does not restrict its range.
     */
    private float similarity;
    /**
     * Defaults to false when the no-argument constructor is used.
     */
    private boolean enableReranker;

    public SearchStructuredDataParam() {
    }

    public SearchStructuredDataParam(Long repoSchemaId, String query, int topK, float similarity, boolean enableReranker) {
        this.repoSchemaId = repoSchemaId;
        this.query = query;
        this.topK = topK;
        this.similarity = similarity;
        this.enableReranker = enableReranker;
    }

    public Long getRepoSchemaId() {
        return repoSchemaId;
    }

    public void setRepoSchemaId(Long repoSchemaId) {
        this.repoSchemaId = repoSchemaId;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public int getTopK() {
        return topK;
    }

    public void setTopK(int topK) {
        this.topK = topK;
    }

    public float getSimilarity() {
        return similarity;
    }

    public void setSimilarity(float similarity) {
        this.similarity = similarity;
    }

    public boolean isEnableReranker() {
        return enableReranker;
    }

    public void setEnableReranker(boolean enableReranker) {
        this.enableReranker = enableReranker;
    }

    @Override
    public String toString() {
        // The query text is printed in full.
        return "SearchStructuredDataParam{repoSchemaId=" + repoSchemaId + ", query='" + query + "', topK=" + topK
                + ", similarity=" + similarity + ", enableReranker=" + enableReranker + '}';
    }
}
