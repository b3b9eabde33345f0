/*
 * Builds a delete request. The Builder derives the collection name from a schema and takes a list
 * of DelData targets, whose ids are formatted as in VectorData, so a target made from the same
 * data id and property key matches the entry that was added. build copies both references into
 * final fields.
 */
package kd.ai.gai.core.search.index.param.vector;

import java.util.List;

import javax.validation.constraints.NotNull;

import kd.ai.gai.core.search.index.schema.VectorCollectionSchema;
import kd.ai.gai.core.search.index.service.VectorServiceHelper;

/**
 * Collection name plus the vectors to delete, each identified by data id and property key.
 */
public class VectorDataDelParam {

    private final String collectionName;

    /**
     * Null if withDelDataList was never called; an empty list is accepted as well.
     */
    private final List<DelData> delDataList;

    public static Builder newBuilder(){
        return new Builder();
    }

    /**
     * The list reference is stored as passed, not copied.
     */
    public VectorDataDelParam(@NotNull Builder builder) {
        // Reads the builder once; later builder calls affect only params built afterwards.
        this.collectionName = builder.collectionName;
        this.delDataList = builder.delDataList;
    }

    public String getCollectionName() {
        return collectionName;
    }

    public List<DelData> getDelDataList() {
        return delDataList;
    }

    public static class Builder {
        private String collectionName;

        private List<DelData> delDataList;

        private Builder() {
        }

        /**
         * The name is derived from tenant, account and repo; an empty tenant id throws.
         */
        public Builder withCollectionName(VectorCollectionSchema collectionSchema) {
            // Each call recomputes the name and replaces the earlier one.
            collectionName = VectorServiceHelper.biuldCollectionName(collectionSchema);
            return this;
        }

        public Builder withDelDataList(List<DelData> delDataList) {
            this.delDataList = delDataList;
            return this;
        }

        /**
         * No check is made; either value can be null.
         */
        public VectorDataDelParam build() {
            return new VectorDataDelParam(this);
        }
    }

    /**
     * One delete target. Its id is derived from the two parts.
     */
    public static class DelData {

        /**
         * Not final, but with no setters they keep the values the constructor set.
         */
        private String id;
        private Long dataId;
        private String propertyKey;

        /**
         * Both parts are required and are checked before id is built. For example, dataId 5 with
         * propertyKey "name" gives id "5_name".
         */
        public DelData(Long dataId, String propertyKey) {
            if (dataId == null) {
                throw new RuntimeException("dataId is not null");
            }
            if (propertyKey == null) {
                throw new RuntimeException("propertyKey is not null");
            }
            // Same format as VectorData and KeywordData, so DelData(5, "name") targets the entry
            // added as VectorData with dataId 5 and key "name".
            this.id = String.format("%s_%s", dataId, propertyKey);
            this.dataId = dataId;
            this.propertyKey = propertyKey;
        }

        public String getId() {
            return id;
        }

        public Long getDataId() {
            return dataId;
        }

        public String getPropertyKey() {
            return propertyKey;
        }
    }
}
