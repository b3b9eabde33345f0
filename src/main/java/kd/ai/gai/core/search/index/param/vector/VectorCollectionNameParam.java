/*
 * Wraps a collection name resolved from a schema so it can be passed around as one value; the
 * Builder from newBuilder derives the name, and build copies it into an immutable param.
 */
package kd.ai.gai.core.search.index.param.vector;

import javax.validation.constraints.NotNull;

import kd.ai.gai.core.search.index.schema.VectorCollectionSchema;
import kd.ai.gai.core.search.index.service.VectorServiceHelper;

/**
 * Resolved vector collection name of a schema.
 */
public class VectorCollectionNameParam {

    private final String collectionName;

    /**
     * Builder instances come only from here, since the Builder constructor is private.
     */
    public static Builder newBuilder(){
        return new Builder();
    }

    /**
     * Reads the name once; later calls on the builder do not change a param that is already built.
     */
    public VectorCollectionNameParam(@NotNull Builder builder) {
        this.collectionName = builder.collectionName;
    }

    public String getCollectionName() {
        return collectionName;
    }

    @Override
    public String toString() {
        // A missing name shows as 'null' inside the quotes.
        return "VectorCollectionNameParam{collectionName='" + collectionName + "'}";
    }

    public static class Builder {
        private String collectionName;

        private Builder() {
        }

        /**
         * The name is derived from tenant, account and repo; an empty tenant id throws.
         */
        public Builder withCollectionName(VectorCollectionSchema collectionSchema) {
            // Each call recomputes and overwrites the name, so the last schema passed wins.
            collectionName = VectorServiceHelper.biuldCollectionName(collectionSchema);
            return this;
        }

        /**
         * Without withCollectionName the name is null.
         */
        public VectorCollectionNameParam build() {
            return new VectorCollectionNameParam(this);
        }
    }
}
