/*
 * Builds a count request from a schema: newBuilder returns an empty Builder, withCollectionName
 * computes the name, and build copies it into a final field.
 */
package kd.ai.gai.core.search.index.param.vector;

import javax.validation.constraints.NotNull;

import kd.ai.gai.core.search.index.schema.VectorCollectionSchema;
import kd.ai.gai.core.search.index.service.VectorServiceHelper;

/**
 * Carries only the collection name for a count request.
 */
public class VectorDataCountParam {

    private final String collectionName;

    /**
     * The only source of Builder instances, as its constructor is private.
     */
    public static Builder newBuilder(){
        return new Builder();
    }

    /**
     * The name is read once here; changing the builder later does not affect this param.
     */
    public VectorDataCountParam(@NotNull Builder builder) {
        this.collectionName = builder.collectionName;
    }

    public String getCollectionName() {
        return collectionName;
    }

    @Override
    public String toString() {
        // A missing name prints as 'null' inside the quotes.
        return "VectorDataCountParam{collectionName='" + collectionName + "'}";
    }

    public static class Builder {
        private String collectionName;

        private Builder() {
        }

        /**
         * The name is derived from tenant, account and repo; an empty tenant id throws.
         */
        public Builder withCollectionName(VectorCollectionSchema collectionSchema) {
            // Overwrites any earlier name, so the last schema passed wins.
            collectionName = VectorServiceHelper.biuldCollectionName(collectionSchema);
            return this;
        }

        /**
         * Without withCollectionName the name is null.
         */
        public VectorDataCountParam build() {
            return new VectorDataCountParam(this);
        }
    }
}
