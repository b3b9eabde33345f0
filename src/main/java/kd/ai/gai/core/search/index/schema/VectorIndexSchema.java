/*
 * Wrapper around a VectorCollectionSchema that is passed to VectorService.createIndex, which the
 * Milvus implementation ignores, returning true.
 */
package kd.ai.gai.core.search.index.schema;

/**
 * The vector index of a collection. The stores in use index a vector field when the collection is
 * created, so this only names the collection it belongs to.
 */
public class VectorIndexSchema {

    private final VectorCollectionSchema collectionSchema;

    public VectorIndexSchema(VectorCollectionSchema collectionSchema) {
        this.collectionSchema = collectionSchema;
    }

    public VectorCollectionSchema getCollectionSchema() {
        return collectionSchema;
    }
}
