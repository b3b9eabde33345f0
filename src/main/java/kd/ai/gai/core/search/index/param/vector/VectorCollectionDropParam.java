/*
 * Holds the single collection name a drop request needs. newBuilder gives an empty Builder,
 * withCollectionName derives the name from a schema, and build copies it into an immutable param.
 */
package kd.ai.gai.core.search.index.param.vector;

import javax.validation.constraints.NotNull;

import kd.ai.gai.core.search.index.schema.VectorCollectionSchema;
import kd.ai.gai.core.search.index.service.VectorServiceHelper;

/**
 * Name of the vector collection to drop.
 */
public class VectorCollectionDropParam {

    private final String collectionName;

    /**
     * The only way to get a Builder, because its constructor is private.
     */
    public static Builder newBuilder(){
        return new Builder();
    }

    /**
     * Copies the name at this moment, so a later withCollectionName on the same builder affects
     * only params built afterwards.
     */
    public VectorCollectionDropParam(@NotNull Builder builder) {
        this.collectionName = builder.collectionName;
    }

    public String getCollectionName() {
        return collectionName;
    }

    @Override
    public String toString() {
        // A missing name prints as 'null' inside the quotes.
        return "VectorCollectionDropParam{collectionName='" + collectionName + "'}";
    }

    public static class Builder {
        private String collectionName;

        private Builder() {
        }

        /**
         * The name is derived from tenant, account and repo; an empty tenant id throws.
         */
        public Builder withCollectionName(VectorCollectionSchema collectionSchema) {
            // A second call replaces the earlier name; only the last one reaches build.
            collectionName = VectorServiceHelper.biuldCollectionName(collectionSchema);
            return this;
        }

        /**
         * Without withCollectionName the name is null.
         */
        public VectorCollectionDropParam build() {
            return new VectorCollectionDropParam(this);
        }
    }
}
