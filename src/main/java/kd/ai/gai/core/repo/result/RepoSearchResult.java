/*
 * Base class for repository search results: it carries the query, similarity and topK values next
 * to a subclass-supplied item list. At construction it records the concrete item class, which
 * getItemsClass returns.
 */
package kd.ai.gai.core.repo.result;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;

public abstract class RepoSearchResult<T> {

    private String query;

    private float similarity;

    private int topK;

    private final Class<T> typeParameterClass;

    public abstract List<T> getItems();

    @SuppressWarnings("unchecked")
    public RepoSearchResult() {
        // For MetaRepoResult the generic superclass is
        // RepoSearchResult<MetaRepoResult.EntityItem>, so typeArguments[0] is EntityItem.class; a
        // subclass that extends the raw type gets a plain Class here and the constructor throws.
        Type genericSuperclass = this.getClass().getGenericSuperclass();
        if (genericSuperclass instanceof ParameterizedType) {
            Type[] typeArguments = ((ParameterizedType) genericSuperclass).getActualTypeArguments();
            typeParameterClass = (Class<T>) typeArguments[0];
        } else {
            throw new IllegalArgumentException(ResManager.loadKDString("无法确定泛型类型", "RepoSearchResult_0", "ai-gai-core", new Object[0]));
        }
    }

    public Class<T> getItemsClass() {
        return typeParameterClass;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public float getSimilarity() {
        return similarity;
    }

    public void setSimilarity(float similarity) {
        this.similarity = similarity;
    }

    public int getTopK() {
        return topK;
    }

    public void setTopK(int topK) {
        this.topK = topK;
    }
}
