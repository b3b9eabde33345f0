/*
 * Carries a target-search request as a serialisable bean. The schema is named by its number rather
 * than its numeric id, and a SearchType takes the place of the reranker flag of
 * SearchStructuredDataParam. Values are set through the full constructor or the setters and are
 * not checked here.
 */
package kd.ai.gai.core.search.index.param.structured;

import java.io.Serializable;

import kd.ai.gai.core.enuz.repo.SearchType;

/**
 * Search in a structured knowledge base identified by its schema number, returning the hit field
 * with its row.
 */
public class SearchTargetDataParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A string key, unlike the Long repoSchemaId used by SearchStructuredDataParam.
     */
    private String repoSchemaNumber;
    private String query;
    /**
     * Primitive: 0 when unset and indistinguishable from an explicit 0.
     */
    private int topK;
    private float similarity;
    /**
     * An object reference, so unlike the numeric fields it stays null when never set.
     */
    private SearchType searchType;

    public SearchTargetDataParam() {
    }

    public SearchTargetDataParam(String repoSchemaNumber, String query, int topK, float similarity, SearchType searchType) {
        this.repoSchemaNumber = repoSchemaNumber;
        this.query = query;
        this.topK = topK;
        this.similarity = similarity;
        this.searchType = searchType;
    }

    public String getRepoSchemaNumber() {
        return repoSchemaNumber;
    }

    public void setRepoSchemaNumber(String repoSchemaNumber) {
        this.repoSchemaNumber = repoSchemaNumber;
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

    public SearchType getSearchType() {
        return searchType;
    }

    public void setSearchType(SearchType searchType) {
        this.searchType = searchType;
    }

    @Override
    public String toString() {
        // Prints the query in full and the search type through the enum's toString.
        return "SearchTargetDataParam{repoSchemaNumber='" + repoSchemaNumber + "', query='" + query + "', topK=" + topK
                + ", similarity=" + similarity + ", searchType=" + searchType + '}';
    }
}
