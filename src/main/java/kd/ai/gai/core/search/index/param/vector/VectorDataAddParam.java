/*
 * Packages an add request. The Builder's withCollectonName derives the target name from a schema,
 * withVectorDataList supplies the entries, and build copies both references into final fields.
 */
package kd.ai.gai.core.search.index.param.vector;

import java.util.List;

import javax.validation.constraints.NotNull;

import kd.ai.gai.core.search.index.schema.VectorCollectionSchema;
import kd.ai.gai.core.search.index.service.VectorServiceHelper;

/**
 * Holds the target collection name and the vectors to add. Instances come only from newBuilder,
 * because the Builder constructor is private.
 */
public class VectorDataAddParam {

    private final String collectionName;

    private final List<VectorData> vectorDataList;

    public static Builder newBuilder(){
        return new Builder();
    }

    /**
     * The list reference is stored as passed, not copied.
     */
    public VectorDataAddParam(@NotNull Builder builder) {
        // Takes the builder's values at this moment; the builder can be reused for further params.
        this.collectionName = builder.collectionName;
        this.vectorDataList = builder.vectorDataList;
    }

    public String getCollectionName() {
        return collectionName;
    }

    public List<VectorData> getVectorDataList() {
        return vectorDataList;
    }

    @Override
    public String toString() {
        // Prints only the list size, 0 for a null list, and never the vectors themselves.
        return "VectorDataAddParam{collectionName='" + collectionName + "', size="
                + (vectorDataList == null ? 0 : vectorDataList.size()) + '}';
    }

    public static class Builder {
        private String collectionName;

        private List<VectorData> vectorDataList;

        private Builder() {
        }

        /**
         * The name is derived from tenant, account and repo; an empty tenant id throws.
         */
        public Builder withCollectonName(VectorCollectionSchema collectionSchema) {
            // Each call recomputes the name, so only the last schema passed counts.
            collectionName = VectorServiceHelper.biuldCollectionName(collectionSchema);
            return this;
        }

        public Builder withVectorDataList(List<VectorData> vectorDataList) {
            this.vectorDataList = vectorDataList;
            return this;
        }

        /**
         * Neither value is checked; either stays null if its method was never called, and an empty
         * list is accepted.
         */
        public VectorDataAddParam build() {
            return new VectorDataAddParam(this);
        }
    }
}
