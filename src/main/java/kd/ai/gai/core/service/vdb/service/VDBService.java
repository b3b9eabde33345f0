/*
 * Stores and searches chunk vectors in the platform vector store for one embedding model and
 * metric, through the default VDBClient. Every public call resolves the collection name from the
 * current request context, so one cached instance serves all tenants and accounts. bachInsert
 * creates the collection on demand via ensureCollection, with the dimension of the model's
 * embedding service or, failing that, of the first vector. search, query and delByIdList treat a
 * missing collection as empty rather than as an error.
 */
package kd.ai.gai.core.service.vdb.service;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.VectorMetricType;
import kd.ai.gai.core.service.embedding.EmbeddingServiceFactory;
import kd.ai.gai.core.service.vdb.VDBResult;
import kd.ai.vdb.Filter;
import kd.ai.vdb.QueryParameters;
import kd.ai.vdb.VDBClient;
import kd.ai.vdb.VDBManager;
import kd.ai.vdb.objects.CollectionData;
import kd.ai.vdb.objects.CollectionMeta;
import kd.ai.vdb.objects.DataType;
import kd.ai.vdb.objects.FieldMeta;
import kd.ai.vdb.objects.IdFieldMeta;
import kd.ai.vdb.objects.ScoreFieldMeta;
import kd.ai.vdb.objects.VectorFieldMeta;
import kd.ai.vdb.objects.VectorSimilarity;
import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * Chunk vectors of document knowledge bases in the platform vector store, for one embedding model
 * and metric. Each tenant and account has its own collection, with rows of chunk id ("id"), repo
 * id ("repoId", INT64) and vector ("vector", FLOAT, the model's dimension). The collection is made
 * by the first insert.
 */
public class VDBService {

    private static final Log logger = LogFactory.getLog(VDBService.class);

    public static final String FIELD_ID = "id";
    public static final String FIELD_REPO_ID = "repoId";
    public static final String FIELD_VECTOR = "vector";

    /**
     * Fixed at construction and part of the collection name, so a different model or metric never
     * shares a collection.
     */
    private final LLM llm;

    private final VectorMetricType metricType;

    public VDBService(LLM llm, VectorMetricType metricType) {
        this.llm = llm;
        this.metricType = metricType;
    }

    /**
     * For example "gai_repo_chunk_t_01_123_text_embedding_v3_1024_cosine" for tenant "T-01",
     * account 123. Needs a request context with a tenant.
     */
    public String getCollectionName() {
        RequestContext rc = RequestContext.get();
        String tenantId = rc == null ? null : rc.getTenantId();
        // A missing context or tenant throws, so calls made outside a request with a tenant fail
        // at once.
        if (StringUtils.isEmpty(tenantId)) {
            throw new RuntimeException("tenantId is not null.");
        }
        // The model's number is preferred, and the enum name is used when the model has none.
        String model = llm.getNumber() == null ? llm.name() : llm.getNumber();
        String name = String.format("gai_repo_chunk_%s_%s_%s_%s", tenantId, rc.getAccountId(), model, metricType.getValue());
        // Characters other than letters, digits and underscore become "_", runs of "_" collapse to
        // one, and the result is lowercased: "Ab--1" becomes "ab_1".
        return name.replaceAll("[^a-zA-Z0-9_]", "_").replaceAll("_+", "_").toLowerCase();
    }

    private VDBClient client() {
        return VDBManager.getDefaultClient();
    }

    private CollectionMeta buildCollectionMeta(String name, int dim) {
        CollectionMeta meta = new CollectionMeta();
        meta.setName(name);
        meta.addField(new IdFieldMeta(FIELD_ID));
        meta.addField(FieldMeta.of(FIELD_REPO_ID, DataType.INT64));
        // Only COSINE maps to cosine similarity; every other metric is created as L2.
        meta.addField(new VectorFieldMeta(FIELD_VECTOR, DataType.FLOAT, dim,
                metricType == VectorMetricType.COSINE ? VectorSimilarity.COSINE : VectorSimilarity.L2));
        return meta;
    }

    /**
     * The model's dimension as its embedding service states it; the vector length when the model
     * has no service here.
     */
    private int dimension(int fallback) {
        try {
            // Any exception from the factory or from getDimension falls back to the given length.
            return EmbeddingServiceFactory.getExecutor(llm, metricType).getDimension();
        } catch (Exception e) {
            logger.warn("【RAG】no embedding service for " + llm + ", vector dimension taken from the data: " + fallback);
            return fallback;
        }
    }

    private void ensureCollection(String name, int dim) {
        VDBClient client = client();
        // Double-checked: the unlocked check skips the lock once the collection exists, and the
        // check inside the lock keeps two threads from both creating it. The lock is class-wide,
        // so creation is serialised only within this JVM.
        if (!client.existsCollection(name)) {
            synchronized (VDBService.class) {
                if (!client.existsCollection(name)) {
                    client.createCollection(buildCollectionMeta(name, dimension(dim)));
                    logger.info("【RAG】vdb collection " + name + " created");
                }
            }
        }
    }

    /**
     * The topK chunks of the given repos nearest to the vector, nearest first, with the repo id
     * and the score ("_score") of each. An empty result when nothing was stored yet.
     */
    public CollectionData search(List<Float> vector, List<Long> repoIds, int topK) {
        String name = getCollectionName();
        VDBClient client = client();
        // A missing collection gives an empty result whose meta has id and score fields, so the
        // converters read it like a real search.
        if (!client.existsCollection(name)) {
            logger.info("【RAG】vdb collection " + name + " does not exist, no hits");
            CollectionMeta meta = new CollectionMeta();
            meta.setName(name);
            meta.addField(new IdFieldMeta(FIELD_ID));
            meta.addField(new ScoreFieldMeta());
            return new CollectionData(meta, 0);
        }
        // The client takes the query vector as doubles, so each Float is widened.
        double[] query = new double[vector.size()];
        for (int i = 0; i < query.length; i++) {
            query[i] = vector.get(i);
        }
        // A null or empty repo list means no filter, i.e. a search over every repo in the
        // collection.
        Filter filter = repoIds == null || repoIds.isEmpty() ? null : Filter.in1(FIELD_REPO_ID, repoIds.toArray());
        // repoId is asked for as an extra output field, next to the id and score.
        return client.search(name, FIELD_VECTOR, query, topK, new String[]{FIELD_REPO_ID}, filter);
    }

    /**
     * Chunk ids of {@link #search}, nearest first.
     */
    public List<Long> searchIds(List<Float> vector, List<Long> repoIds, int topK) {
        // The converter drops rows with non-numeric ids, so the list can be shorter than topK.
        List<VDBResult> results = VDBServiceConverter.toSearchVDBResults(search(vector, repoIds, topK));
        List<Long> ids = new ArrayList<>(results.size());
        for (VDBResult result : results) {
            ids.add(result.getId());
        }
        return ids;
    }

    /**
     * Rows of a query on this store; an empty result when nothing was stored yet.
     */
    public CollectionData query(QueryParameters queryParameters) {
        VDBClient client = client();
        // The collection name comes from the caller's parameters, not from getCollectionName.
        if (!client.existsCollection(queryParameters.getCollectionName())) {
            CollectionMeta meta = new CollectionMeta();
            meta.setName(queryParameters.getCollectionName());
            meta.addField(new IdFieldMeta(FIELD_ID));
            return new CollectionData(meta, 0);
        }
        return client.query(queryParameters);
    }

    /**
     * Deletes the vectors of these chunks. True when done (also when nothing was stored), false
     * when the store failed.
     */
    public boolean delByIdList(List<Long> ids) {
        // Nothing to delete counts as success, before any context lookup.
        if (ids == null || ids.isEmpty()) {
            return true;
        }
        // getCollectionName is inside the try, so a missing tenant is logged and gives false here,
        // while search throws.
        try {
            String name = getCollectionName();
            VDBClient client = client();
            if (!client.existsCollection(name)) {
                return true;
            }
            // The logged count can be below ids.size() when some ids were never stored.
            long deleted = client.delete(name, ids.toArray());
            logger.info("【RAG】vdb collection " + name + " deleted " + deleted + " of " + ids.size() + " vectors");
            return true;
        } catch (Exception e) {
            logger.error("【RAG】vdb delete vectors failed: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Stores the vectors of these chunks (id, repository id and vector of each); a chunk id stored
     * before is replaced. Throws when the store refuses them, e.g. for a vector of another
     * dimension.
     */
    public boolean bachInsert(List<Chunk> chunks) {
        if (chunks == null || chunks.isEmpty()) {
            return true;
        }
        String name = getCollectionName();
        // The first chunk's vector length is the fallback dimension for the whole batch.
        List<Float> first = chunks.get(0).getVectors();
        // The collection is created before the data meta is built, so the insert targets an
        // existing collection.
        ensureCollection(name, first == null ? 0 : first.size());
        // The meta is built with the same dimension rule as ensureCollection.
        CollectionMeta meta = buildCollectionMeta(name, dimension(first == null ? 0 : first.size()));
        CollectionData data = new CollectionData(meta, chunks.size());
        for (Chunk chunk : chunks) {
            List<Float> vector = chunk.getVectors();
            float[] values = new float[vector.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = vector.get(i);
            }
            // The chunk id is stored as text in the id field; the converter parses it back into a
            // long.
            data.append(String.valueOf(chunk.getId()), chunk.getRepositoryId(), values);
        }
        client().insert(data);
        // Returns true whenever it returns; failures surface as exceptions.
        return true;
    }
}
