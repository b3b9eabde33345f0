/*
 * Keeps one Milvus collection of chunk vectors per embedding model and metric, and inserts,
 * searches and deletes its rows. The constructor fixes the collection name. Every data call first
 * runs ensureCollection. Once per instance, that method checks for the collection or creates it,
 * adds the IVF_FLAT index, loads the collection and then sets a volatile flag. The connection
 * comes from MilvusClientFactory and is shared by all instances. Search filters by repo ids,
 * delete filters by chunk ids, and insert writes the id, repoId and vector columns in step.
 */
package kd.ai.gai.core.rag.milvus;

import io.milvus.client.MilvusServiceClient;
import io.milvus.grpc.DataType;
import io.milvus.grpc.DescribeIndexResponse;
import io.milvus.grpc.MutationResult;
import io.milvus.grpc.SearchResults;
import io.milvus.param.IndexType;
import io.milvus.param.MetricType;
import io.milvus.param.R;
import io.milvus.param.collection.CreateCollectionParam;
import io.milvus.param.collection.FieldType;
import io.milvus.param.collection.HasCollectionParam;
import io.milvus.param.collection.LoadCollectionParam;
import io.milvus.param.dml.DeleteParam;
import io.milvus.param.dml.InsertParam;
import io.milvus.param.dml.SearchParam;
import io.milvus.param.index.CreateIndexParam;
import io.milvus.param.index.DescribeIndexParam;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.VectorMetricType;
import kd.ai.gai.core.service.embedding.EmbeddingServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Milvus collection of the chunk vectors of document knowledge bases for one embedding model and
 * metric: rows of chunk id ("id", primary key), repo id ("repoId") and vector ("vector", of the
 * model's dimension). Repos share the collection and are told apart by repoId.
 */
public abstract class MilvusBaseDao {

    private static final Log logger = LogFactory.getLog(MilvusBaseDao.class);

    public static final String FIELD_ID = "id";
    public static final String FIELD_REPO_ID = "repoId";
    public static final String FIELD_VECTOR = "vector";

    private final LLM llm;

    private final VectorMetricType metricType;

    private final String collectionName;

    /**
     * Set only after create, index and load have all succeeded. While it is false, each data call
     * retries the whole setup under the instance lock.
     */
    private volatile boolean initialized;

    protected MilvusBaseDao(LLM llm, VectorMetricType metricType) {
        this.llm = llm;
        // A null metric falls back to L2. Both the collection name and the Milvus metric are
        // derived from this field.
        this.metricType = metricType == null ? VectorMetricType.L2 : metricType;
        // The model's number names the collection. The enum constant name is used when the number
        // is null.
        String model = llm.getNumber() == null ? llm.name() : llm.getNumber();
        // For example, model "m-1.5" with metric value "x" gives "gai_repo_chunk_m-1.5_x", which
        // becomes "gai_repo_chunk_m_1_5_x": each disallowed character turns into "_", runs of "_"
        // shrink to one, and the result is lower-cased.
        String name = String.format("gai_repo_chunk_%s_%s", model, this.metricType.getValue());
        // Milvus names allow letters, digits and "_" only.
        this.collectionName = name.replaceAll("[^a-zA-Z0-9_]", "_").replaceAll("_+", "_").toLowerCase();
    }

    public LLM getLlm() {
        return llm;
    }

    public VectorMetricType getMetricType() {
        return metricType;
    }

    public String getCollectionName() {
        return collectionName;
    }

    /**
     * Every call goes to the process-wide client of MilvusClientFactory, so all instances share
     * one connection.
     */
    public MilvusServiceClient getClient() {
        return MilvusClientFactory.getClient();
    }

    /**
     * The dimension of the model's vectors, as the embedding service of the model states it.
     */
    protected int getDimension() {
        // Only asked when the collection is created. It fixes the vector field's dimension, so a
        // later change of the model's dimension does not alter an existing collection.
        return EmbeddingServiceFactory.getExecutor(llm, metricType).getDimension();
    }

    /**
     * Makes sure the collection exists with its vector index and is loaded. A failure is logged
     * and tried again on the next use, so a Milvus server that is down does not break class
     * initialisation of the callers.
     */
    public void init() {
        // search and bachInsert call ensureCollection directly, so in those methods its failures
        // reach the caller.
        try {
            ensureCollection();
        } catch (Exception e) {
            logger.error("【RAG】milvus collection " + collectionName + " init failed: " + e.getMessage(), e);
        }
    }

    private void ensureCollection() {
        // Double-checked locking: the unlocked read of the volatile flag skips the lock once setup
        // is done. The second read inside the lock stops a thread that waited from repeating the
        // setup.
        if (initialized) {
            return;
        }
        synchronized (this) {
            if (initialized) {
                return;
            }
            MilvusServiceClient client = getClient();
            R<Boolean> has = client.hasCollection(HasCollectionParam.newBuilder().withCollectionName(collectionName).build());
            // check throws on a failed or missing response. initialized then stays false, so the
            // next call starts over.
            check(has, "hasCollection");
            if (!Boolean.TRUE.equals(has.getData())) {
                CreateCollectionParam createParam = CreateCollectionParam.newBuilder()
                        .withCollectionName(collectionName)
                        .withDescription("gai repo chunk vectors of " + llm.getNumber())
                        .addFieldType(FieldType.newBuilder().withName(FIELD_ID).withDataType(DataType.Int64)
                                .withPrimaryKey(true).withAutoID(false).build())
                        .addFieldType(FieldType.newBuilder().withName(FIELD_REPO_ID).withDataType(DataType.Int64).build())
                        .addFieldType(FieldType.newBuilder().withName(FIELD_VECTOR).withDataType(DataType.FloatVector)
                                .withDimension(getDimension()).build())
                        .build();
                check(client.createCollection(createParam), "createCollection");
                logger.info("【RAG】milvus collection " + collectionName + " created");
            }
            R<DescribeIndexResponse> idx = client.describeIndex(DescribeIndexParam.newBuilder().withCollectionName(collectionName).build());
            // A failed or empty describe counts as no index, so createIndex is tried; its own
            // failure throws.
            if (idx == null || idx.getStatus() != R.Status.Success.getCode() || idx.getData() == null
                    || idx.getData().getIndexDescriptionsCount() == 0) {
                // IVF_FLAT groups the vectors into nlist=1024 clusters. search probes nprobe=16 of
                // them, trading recall for speed.
                CreateIndexParam indexParam = CreateIndexParam.newBuilder()
                        .withCollectionName(collectionName)
                        .withFieldName(FIELD_VECTOR)
                        .withIndexType(IndexType.IVF_FLAT)
                        .withMetricType(toMilvusMetric())
                        .withExtraParam("{\"nlist\":1024}")
                        .build();
                check(client.createIndex(indexParam), "createIndex");
            }
            // Runs on every setup, also for a collection that already existed, because Milvus
            // searches only loaded collections.
            check(client.loadCollection(LoadCollectionParam.newBuilder().withCollectionName(collectionName).build()), "loadCollection");
            initialized = true;
        }
    }

    private MetricType toMilvusMetric() {
        // Only COSINE maps to the Milvus COSINE metric; every other value maps to L2.
        return metricType == VectorMetricType.COSINE ? MetricType.COSINE : MetricType.L2;
    }

    private void check(R<?> r, String action) {
        if (r == null || r.getStatus() != R.Status.Success.getCode()) {
            String msg = r == null ? "no response" : r.getMessage();
            throw new IllegalStateException("milvus " + action + " on " + collectionName + " failed: " + msg);
        }
    }

    /**
     * The topK chunks of the given repos nearest to the vector. Null when Milvus refuses the
     * search.
     */
    public SearchResults search(List<Float> vector, List<Long> repoIds, int topK) {
        ensureCollection();
        SearchParam.Builder builder = SearchParam.newBuilder()
                .withCollectionName(collectionName)
                .withMetricType(toMilvusMetric())
                .withVectorFieldName(FIELD_VECTOR)
                .withVectors(Collections.singletonList(vector))
                .withTopK(topK)
                .withOutFields(Arrays.asList(FIELD_ID, FIELD_REPO_ID))
                .withParams("{\"nprobe\":16}");
        // Null or empty repoIds leave the search unfiltered across every repo in the collection.
        // Repo ids 3 and 7 give the filter "repoId in [3,7]".
        if (repoIds != null && !repoIds.isEmpty()) {
            builder.withExpr(FIELD_REPO_ID + " in " + repoIds.stream().map(String::valueOf).collect(Collectors.joining(",", "[", "]")));
        }
        R<SearchResults> r = getClient().search(builder.build());
        if (r.getStatus() != R.Status.Success.getCode()) {
            logger.error("【RAG】milvus search on " + collectionName + " failed: " + r.getMessage());
            return null;
        }
        return r.getData();
    }

    /**
     * Chunk ids of {@link #search}, nearest first; empty when nothing was found.
     */
    public List<Long> searchIds(List<Float> vector, List<Long> repoIds, int topK) {
        SearchResults results = search(vector, repoIds, topK);
        // A null result, a missing result block or missing ids all yield a new empty list rather
        // than null.
        if (results == null || !results.hasResults() || !results.getResults().hasIds()) {
            return new ArrayList<>(0);
        }
        // Ids are read from the integer id column because the primary key is Int64. The ids are
        // copied into a new list.
        return new ArrayList<>(results.getResults().getIds().getIntId().getDataList());
    }

    /**
     * Deletes the vectors of these chunks; true when Milvus accepted the delete (also for an empty
     * list).
     */
    public boolean delByIdList(List<Long> ids) {
        // Returns before touching Milvus, so an empty list never triggers collection setup.
        if (ids == null || ids.isEmpty()) {
            return true;
        }
        try {
            ensureCollection();
            // Ids 5 and 9 give "id in [5,9]". All ids go into one expression.
            String expr = FIELD_ID + " in " + ids.stream().map(String::valueOf).collect(Collectors.joining(",", "[", "]"));
            R<MutationResult> r = getClient().delete(DeleteParam.newBuilder().withCollectionName(collectionName).withExpr(expr).build());
            if (r.getStatus() != R.Status.Success.getCode()) {
                logger.error("【RAG】milvus delete on " + collectionName + " failed: " + r.getMessage());
                return false;
            }
            return true;
        } catch (Exception e) {
            logger.error("【RAG】milvus delete on " + collectionName + " failed: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Stores the vectors of these chunks (id, repository id and vector of each). Throws when
     * Milvus refuses them.
     */
    public boolean bachInsert(List<Chunk> chunks) {
        if (chunks == null || chunks.isEmpty()) {
            return true;
        }
        ensureCollection();
        // A columnar insert: the three lists are filled in chunk order, so position i in each list
        // is one row.
        List<Long> ids = new ArrayList<>(chunks.size());
        List<Long> repoIds = new ArrayList<>(chunks.size());
        List<List<Float>> vectors = new ArrayList<>(chunks.size());
        for (Chunk chunk : chunks) {
            ids.add(chunk.getId());
            repoIds.add(chunk.getRepositoryId());
            vectors.add(chunk.getVectors());
        }
        List<InsertParam.Field> fields = new ArrayList<>(3);
        fields.add(new InsertParam.Field(FIELD_ID, ids));
        fields.add(new InsertParam.Field(FIELD_REPO_ID, repoIds));
        fields.add(new InsertParam.Field(FIELD_VECTOR, vectors));
        R<MutationResult> r = getClient().insert(InsertParam.newBuilder().withCollectionName(collectionName).withFields(fields).build());
        if (r.getStatus() != R.Status.Success.getCode()) {
            // Unlike delete, a refused insert throws. Whenever the method returns, it returns
            // true.
            throw new IllegalStateException("milvus insert on " + collectionName + " failed: " + r.getMessage());
        }
        return true;
    }
}
