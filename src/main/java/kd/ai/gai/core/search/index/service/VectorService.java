/*
 * Contract for the vector store, used in this order: createCollection before batchAddData and
 * search, with dropCollection last. Each param names the collection. Failure handling differs
 * between methods in the Milvus implementation: most throw, while batchDelData gives false and
 * search gives an empty list.
 */
package kd.ai.gai.core.search.index.service;

import java.util.List;

import kd.ai.gai.core.search.index.param.structured.StructuredSearchResultData;
import kd.ai.gai.core.search.index.param.vector.VectorCollectionCreateParam;
import kd.ai.gai.core.search.index.param.vector.VectorCollectionDropParam;
import kd.ai.gai.core.search.index.param.vector.VectorCollectionNameParam;
import kd.ai.gai.core.search.index.param.vector.VectorDataAddParam;
import kd.ai.gai.core.search.index.param.vector.VectorDataCountParam;
import kd.ai.gai.core.search.index.param.vector.VectorDataDelParam;
import kd.ai.gai.core.search.index.param.vector.VectorDataSearchParam;
import kd.ai.gai.core.search.index.schema.VectorIndexSchema;

/**
 * Vector collection of structured knowledge bases: one collection per repo whose rows are the
 * vectors of the field values, with id "dataId_fieldKey". VectorServiceHelper picks the
 * implementation by the tenant's vector store switch.
 */
public interface VectorService {

    boolean createCollection(VectorCollectionCreateParam createParam);

    boolean dropCollection(VectorCollectionDropParam dropParam);

    boolean collectionExist(VectorCollectionNameParam collectionNameParam);

    /**
     * Milvus builds its index inside createCollection, so its version does nothing and returns
     * true.
     */
    boolean createIndex(VectorIndexSchema indexSchema);

    /**
     * The Milvus implementation replaces rows that share ids, and throws on an empty list or an
     * empty collection name.
     */
    boolean batchAddData(VectorDataAddParam addData);

    boolean batchDelData(VectorDataDelParam delParam);

    /**
     * Embeds the query with the given model and returns at most topK hits at or above the
     * similarity threshold, nearest first.
     */
    List<StructuredSearchResultData> search(VectorDataSearchParam searchParam);

    /**
     * Row count of the collection, which Milvus reads from its statistics after a flush.
     */
    long queryCountByCollectionName(VectorDataCountParam countParam);
}
