/*
 * Immutable query request assembled through the nested Builder: each withX call sets one builder
 * field, and build() hands the builder to the constructor, which copies every field into a final
 * one. A built object therefore does not change when the same builder is set again and built a
 * second time. Fields never set keep Java defaults: null for references, 0 for topK and 0.0f for
 * similarity. MilvusVectorServiceImpl.search reads all six values: it embeds the query with the
 * model, searches the named collection with the metric and topK, and drops hits below the
 * similarity.
 */
package kd.ai.gai.core.search.index.param.vector;

import javax.validation.constraints.NotNull;

import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.VectorMetricType;
import kd.ai.gai.core.search.index.schema.VectorCollectionSchema;
import kd.ai.gai.core.search.index.service.VectorServiceHelper;

/**
 * Query request against a vector collection: the text to embed with the collection's model, a
 * limit on the result count and a score threshold.
 */
public class VectorDataSearchParam {

    private final String collectionName;

    private final LLM embeddingModel;

    private final VectorMetricType vectorMetricType;

    private final String query;

    /**
     * Passed unchanged as the result limit of the Milvus search; 0 when the builder never set it.
     */
    private final int topK;

    /**
     * Lowest score the Milvus search keeps for non-L2 metrics, e.g. 0.8 drops a hit scored 0.75
     * and keeps one scored 0.85; with L2 it is not applied.
     */
    private final float similarity;

    public static Builder newBuilder(){
        return new Builder();
    }

    /**
     * The builder must not be null; its values are read once, here.
     */
    public VectorDataSearchParam(@NotNull Builder builder) {
        this.collectionName = builder.collectionName;
        this.embeddingModel = builder.embeddingModel;
        this.vectorMetricType = builder.vectorMetricType;
        this.query = builder.query;
        this.topK = builder.topK;
        this.similarity = builder.similarity;
    }

    public String getCollectionName() {
        return collectionName;
    }

    public LLM getEmbeddingModel() {
        return embeddingModel;
    }

    public VectorMetricType getVectorMetricType() {
        return vectorMetricType;
    }

    public String getQuery() {
        return query;
    }

    public int getTopK() {
        return topK;
    }

    public float getSimilarity() {
        return similarity;
    }

    @Override
    public String toString() {
        return "VectorDataSearchParam{collectionName='" + collectionName + "', embeddingModel=" + embeddingModel
                + ", vectorMetricType=" + vectorMetricType + ", query='" + query + "', topK=" + topK
                + ", similarity=" + similarity + '}';
    }

    public static class Builder {
        private String collectionName;

        private LLM embeddingModel;

        private VectorMetricType vectorMetricType;

        private String query;

        private int topK;

        private float similarity;

        /**
         * Private, so builders come only from newBuilder().
         */
        private Builder() {
        }

        /**
         * The name is derived from tenant, account and repo; an empty tenant id throws.
         */
        public Builder withCollectionName(VectorCollectionSchema collectionSchema) {
            collectionName = VectorServiceHelper.biuldCollectionName(collectionSchema);
            return this;
        }

        public Builder withEmbeddingModel(LLM embeddingModel) {
            this.embeddingModel = embeddingModel;
            return this;
        }

        public Builder withVectorMetricType(VectorMetricType vectorMetricType) {
            this.vectorMetricType = vectorMetricType;
            return this;
        }

        /**
         * Stored unchecked; null if never set.
         */
        public Builder withQuery(String query) {
            this.query = query;
            return this;
        }

        public Builder withTopK(int topK) {
            this.topK = topK;
            return this;
        }

        public Builder withSimilarity(float similarity) {
            this.similarity = similarity;
            return this;
        }

        public VectorDataSearchParam build() {
            return new VectorDataSearchParam(this);
        }
    }
}
