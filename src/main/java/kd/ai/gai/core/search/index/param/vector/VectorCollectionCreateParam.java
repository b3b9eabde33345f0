/*
 * Collects what is needed to create a vector collection through a builder: newBuilder returns an
 * empty Builder, its with methods set values one by one, and build copies them into a new
 * immutable param. The collection name is computed from a schema when withCollectionName is
 * called, not at build.
 */
package kd.ai.gai.core.search.index.param.vector;

import javax.validation.constraints.NotNull;

import kd.ai.gai.core.enuz.VectorMetricType;
import kd.ai.gai.core.search.index.schema.VectorCollectionSchema;
import kd.ai.gai.core.search.index.service.VectorServiceHelper;

/**
 * Settings for creating a vector collection: its name, the embedding model, the vector dimension
 * and the distance metric.
 */
public class VectorCollectionCreateParam {

    private final String collectionName;

    private final String embeddingNumber;

    private final VectorMetricType vectorMetricType;

    private final int dim;

    /**
     * The only way to get a Builder, because its constructor is private.
     */
    public static Builder newBuilder(){
        return new Builder();
    }

    /**
     * Copies the builder's current values, so later calls on the same builder affect only params
     * built afterwards.
     */
    public VectorCollectionCreateParam(@NotNull Builder builder) {
        this.collectionName = builder.collectionName;
        this.embeddingNumber = builder.embeddingNumber;
        this.vectorMetricType = builder.vectorMetricType;
        // dim is 0 if withDim was never called, and no range check is made here.
        this.dim = builder.dim;
    }

    public String getCollectionName() {
        return collectionName;
    }

    public String getEmbeddingNumber() {
        return embeddingNumber;
    }

    public VectorMetricType getVectorMetricType() {
        return vectorMetricType;
    }

    public int getDim() {
        return dim;
    }

    @Override
    public String toString() {
        return "VectorCollectionCreateParam{collectionName='" + collectionName + "', embeddingNumber='" + embeddingNumber
                + "', vectorMetricType=" + vectorMetricType + ", dim=" + dim + '}';
    }

    public static class Builder {
        private String collectionName;

        private String embeddingNumber;

        private VectorMetricType vectorMetricType;

        private int dim;

        private Builder() {
        }

        /**
         * Stores the value as given; no lookup or check of the embedding model happens here.
         */
        public Builder withEmbeddingNumer(String embeddingNumber) {
            this.embeddingNumber = embeddingNumber;
            return this;
        }

        public Builder withVectorMetricType(VectorMetricType vectorMetricType) {
            this.vectorMetricType = vectorMetricType;
            return this;
        }

        /**
         * The name is derived from tenant, account and repo; an empty tenant id throws.
         */
        public Builder withCollectionName(VectorCollectionSchema collectionSchema) {
            // Calling this again replaces the earlier name with one derived from the new schema.
            collectionName = VectorServiceHelper.biuldCollectionName(collectionSchema);
            return this;
        }

        public Builder withDim(int dim) {
            this.dim = dim;
            return this;
        }

        /**
         * No field is checked; name, embedding number and metric type stay null if their methods
         * were never called.
         */
        public VectorCollectionCreateParam build() {
            return new VectorCollectionCreateParam(this);
        }
    }
}
