/*
 * Bundles one knowledge search call: the repositories to search, the query text, how many hits to
 * return, a similarity cut-off, the search mode and whether to rerank. It is built either all at
 * once through the six-argument constructor or through setters, and toString prints every field so
 * the call can be logged.
 */
package kd.ai.gai.core.domain.mservice;

import java.io.Serializable;
import java.util.List;

/**
 * 知识检索请求：知识库 id、检索文本、返回条数、相似度阈值、是否重排，以及检索方式
 * （VECTOR、KEYWORD、HYBRID，为空时按向量检索）。
 */
public class GaiRagSearchParams implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<Long> repoIds;
    /**
     * This field is primitive, so an unset topK is 0 rather than null; nothing here rejects zero
     * or negative values.
     */
    private int topK;
    /**
     * This field is also primitive and defaults to 0.0f when unset; the class applies no range to
     * it.
     */
    private float similarity;
    private String input;
    /**
     * The mode is held as a free String, not an enum, so a misspelled mode is passed on unchecked.
     */
    private String searchType;
    private boolean enableReranker;

    public GaiRagSearchParams() {
    }

    public GaiRagSearchParams(List<Long> repoIds, int topK, float similarity, String input, String searchType, boolean enableReranker) {
        this.repoIds = repoIds;
        this.topK = topK;
        this.similarity = similarity;
        this.input = input;
        this.searchType = searchType;
        this.enableReranker = enableReranker;
    }

    public List<Long> getRepoIds() {
        return repoIds;
    }

    public void setRepoIds(List<Long> repoIds) {
        this.repoIds = repoIds;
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

    public String getInput() {
        return input;
    }

    public void setInput(String input) {
        this.input = input;
    }

    public String getSearchType() {
        return searchType;
    }

    public void setSearchType(String searchType) {
        this.searchType = searchType;
    }

    public boolean isEnableReranker() {
        return enableReranker;
    }

    public void setEnableReranker(boolean enableReranker) {
        this.enableReranker = enableReranker;
    }

    @Override
    public String toString() {
        // Prints the full input text inside quotes, so a long query gives an equally long string;
        // a null input shows as input='null'.
        return "GaiRagSearchParams{repoIds=" + repoIds + ", topK=" + topK + ", similarity=" + similarity
                + ", input='" + input + "', searchType='" + searchType + "', enableReranker=" + enableReranker + "}";
    }
}
