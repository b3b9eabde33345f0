/*
 * Carries the conditions of a full-text search: which repositories to search, the query text, and
 * how many results to return. The three-argument constructor sets all of them at once; built
 * empty, the list and query are null and topK is 0.
 */
package kd.ai.gai.core.domain.dto.repo;

import java.io.Serializable;
import java.util.List;

/**
 * 全文检索条件：知识库 id、检索文本与返回条数。
 */
public class RepoQueryParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<Long> repoIds;
    private String query;
    /**
     * A primitive int defaulting to 0; nothing here checks that it is positive.
     */
    private int topK;

    public RepoQueryParam() {
    }

    public RepoQueryParam(List<Long> repoIds, String query, int topK) {
        this.repoIds = repoIds;
        this.query = query;
        this.topK = topK;
    }

    public List<Long> getRepoIds() {
        return repoIds;
    }

    public void setRepoIds(List<Long> repoIds) {
        this.repoIds = repoIds;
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
}
