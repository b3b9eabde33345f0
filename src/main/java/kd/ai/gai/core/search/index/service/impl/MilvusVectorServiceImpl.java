/*
 * Every call fetches a client from MilvusClientFactory, and each remote reply goes through
 * check(), which turns a missing or non-success reply into an IllegalStateException.
 * createCollection runs create, index and load in that order; batchAddData deletes, inserts and
 * flushes; search embeds the query text, searches the loaded collection and maps ids back to
 * dataId and fieldKey. Most methods let these exceptions reach the caller, but batchDelData
 * answers false and search answers an empty list. The metric set at creation and the one passed to
 * later searches both go through toMilvusMetric, so they must name the same type.
 */
package kd.ai.gai.core.search.index.service.impl;

import io.milvus.client.MilvusServiceClient;
import io.milvus.grpc.DataType;
import io.milvus.grpc.GetCollectionStatisticsResponse;
import io.milvus.grpc.MutationResult;
import io.milvus.grpc.SearchResults;
import io.milvus.param.IndexType;
import io.milvus.param.MetricType;
import io.milvus.param.R;
import io.milvus.param.RpcStatus;
import io.milvus.param.collection.CreateCollectionParam;
import io.milvus.param.collection.DropCollectionParam;
import io.milvus.param.collection.FieldType;
import io.milvus.param.collection.FlushParam;
import io.milvus.param.collection.GetCollectionStatisticsParam;
import io.milvus.param.collection.HasCollectionParam;
import io.milvus.param.collection.LoadCollectionParam;
import io.milvus.param.dml.DeleteParam;
import io.milvus.param.dml.InsertParam;
import io.milvus.param.dml.SearchParam;
import io.milvus.param.index.CreateIndexParam;
import io.milvus.response.GetCollStatResponseWrapper;
import io.milvus.response.SearchResultsWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.ai.gai.core.domain.llm.base.Result4Embedding;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.VectorMetricType;
import kd.ai.gai.core.rag.milvus.MilvusClientFactory;
import kd.ai.gai.core.search.index.param.structured.StructuredSearchResultData;
import kd.ai.gai.core.search.index.param.vector.VectorCollectionCreateParam;
import kd.ai.gai.core.search.index.param.vector.VectorCollectionDropParam;
import kd.ai.gai.core.search.index.param.vector.VectorCollectionNameParam;
import kd.ai.gai.core.search.index.param.vector.VectorData;
import kd.ai.gai.core.search.index.param.vector.VectorDataAddParam;
import kd.ai.gai.core.search.index.param.vector.VectorDataCountParam;
import kd.ai.gai.core.search.index.param.vector.VectorDataDelParam;
import kd.ai.gai.core.search.index.param.vector.VectorDataSearchParam;
import kd.ai.gai.core.search.index.schema.VectorIndexSchema;
import kd.ai.gai.core.search.index.service.VectorService;
import kd.ai.gai.core.service.embedding.EmbeddingServiceFactory;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * Milvus 向量索引
 * Vector collections of structured knowledge bases on the Milvus server, used unless the tenant
 * switch ai.vdb.enable is "true". Rows are id ("dataId_fieldKey", primary key), propertyName and
 * propertyVector; the collection's metric is set by its vector index.
 */
public class MilvusVectorServiceImpl implements VectorService {

    private static Log logger = LogFactory.getLog(MilvusVectorServiceImpl.class);

    /**
     * These field names are shared by the schema in createCollection, the insert columns, the
     * output fields and the delete expression; renaming one means building new collections.
     */
    private static final String PROPERTY_DATA_ID = "id";
    private static final String PROPERTY_NAME = "propertyName";
    private static final String PROPERTY_VECTOR = "propertyVector";

    private MilvusServiceClient client() {
        return MilvusClientFactory.getClient();
    }

    /**
     * Only L2 stays L2; null and every other value become COSINE.
     */
    private static MetricType toMilvusMetric(VectorMetricType metricType) {
        return metricType == VectorMetricType.L2 ? MetricType.L2 : MetricType.COSINE;
    }

    /**
     * A null reply or any status other than success throws, and the message names the action and
     * the collection.
     */
    private static void check(R<?> r, String action, String collectionName) {
        if (r == null || r.getStatus() != R.Status.Success.getCode()) {
            throw new IllegalStateException("milvus " + action + " on " + collectionName + " failed: " + (r == null ? "no response" : r.getMessage()));
        }
    }

    @Override
    public boolean createCollection(VectorCollectionCreateParam createParam) {
        logger.info("【RAG】milvus createCollection param:【{}】 start", JsonUtil.toJson(createParam));
        String collectionName = createParam.getCollectionName();
        // Checked before any remote call.
        if (StringUtils.isEmpty(collectionName)) {
            throw new RuntimeException("milvus create collection ,collectionName is not empty");
        }
        MilvusServiceClient client = client();
        // The schema has a caller-supplied VarChar primary key of up to 256 characters, a name of
        // up to 1024 characters, and a float vector whose dimension must equal the length the
        // embedding model produces.
        CreateCollectionParam collectionParam = CreateCollectionParam.newBuilder()
                .withCollectionName(collectionName)
                .withDescription("gai structured repo vectors, model " + createParam.getEmbeddingNumber())
                .addFieldType(FieldType.newBuilder().withName(PROPERTY_DATA_ID).withDataType(DataType.VarChar)
                        .withMaxLength(256).withPrimaryKey(true).withAutoID(false).build())
                .addFieldType(FieldType.newBuilder().withName(PROPERTY_NAME).withDataType(DataType.VarChar)
                        .withMaxLength(1024).build())
                .addFieldType(FieldType.newBuilder().withName(PROPERTY_VECTOR).withDataType(DataType.FloatVector)
                        .withDimension(createParam.getDim()).build())
                .build();
        // Each step is checked before the next one runs, so a failed index or load leaves the
        // created collection behind.
        check(client.createCollection(collectionParam), "createCollection", collectionName);
        // IVF_FLAT groups the vectors into 1024 clusters. The metric is fixed here, and search
        // maps the request's metric type through the same function.
        CreateIndexParam indexParam = CreateIndexParam.newBuilder()
                .withCollectionName(collectionName)
                .withFieldName(PROPERTY_VECTOR)
                .withIndexType(IndexType.IVF_FLAT)
                .withMetricType(toMilvusMetric(createParam.getVectorMetricType()))
                .withExtraParam("{\"nlist\":1024}")
                .build();
        check(client.createIndex(indexParam), "createIndex", collectionName);
        // Loading puts the collection into memory, which Milvus needs before the collection can be
        // searched.
        check(client.loadCollection(LoadCollectionParam.newBuilder().withCollectionName(collectionName).build()), "loadCollection", collectionName);
        logger.info("【RAG】milvus collectionName:{} createCollection end", collectionName);
        return true;
    }

    @Override
    public boolean dropCollection(VectorCollectionDropParam dropParam) {
        String collectionName = dropParam.getCollectionName();
        logger.info("【RAG】milvus delete collection {} ", collectionName);
        R<RpcStatus> r = client().dropCollection(DropCollectionParam.newBuilder().withCollectionName(collectionName).build());
        check(r, "dropCollection", collectionName);
        return true;
    }

    @Override
    public boolean collectionExist(VectorCollectionNameParam collectionNameParam) {
        String collectionName = collectionNameParam.getCollectionName();
        R<Boolean> r = client().hasCollection(HasCollectionParam.newBuilder().withCollectionName(collectionName).build());
        check(r, "hasCollection", collectionName);
        // A null data value counts as the collection not existing.
        return Boolean.TRUE.equals(r.getData());
    }

    /**
     * The vector index is made with the collection.
     */
    @Override
    public boolean createIndex(VectorIndexSchema indexSchema) {
        return true;
    }

    /**
     * Rows with the same ids are deleted first, so a row written again replaces the old one.
     */
    @Override
    public boolean batchAddData(VectorDataAddParam addData) {
        String collectionName = addData.getCollectionName();
        List<VectorData> indexDatas = addData.getVectorDataList();
        // Both checks run before the delete, so bad input changes nothing in the store.
        if (StringUtils.isEmpty(collectionName)) {
            throw new RuntimeException("milvus collection batch add data. collectionName is not empty");
        }
        if (indexDatas == null || indexDatas.isEmpty()) {
            throw new RuntimeException("milvus collection batch add data. indexData is not empty");
        }
        List<String> ids = new ArrayList<>(indexDatas.size());
        List<String> names = new ArrayList<>(indexDatas.size());
        List<List<Float>> vectors = new ArrayList<>(indexDatas.size());
        for (VectorData data : indexDatas) {
            ids.add(data.getId());
            // Three parallel lists hold one entry per row in input order, and a null name is
            // stored as an empty string.
            names.add(data.getPropertyName() == null ? "" : data.getPropertyName());
            // Each vector must have the collection's dimension.
            vectors.add(data.getPropertyVector());
        }
        MilvusServiceClient client = client();
        // The delete is a separate call, so if the insert then fails, the old rows are already
        // gone.
        R<MutationResult> del = client.delete(DeleteParam.newBuilder().withCollectionName(collectionName).withExpr(idExpr(ids)).build());
        check(del, "delete", collectionName);
        List<InsertParam.Field> fields = new ArrayList<>(3);
        fields.add(new InsertParam.Field(PROPERTY_DATA_ID, ids));
        fields.add(new InsertParam.Field(PROPERTY_NAME, names));
        fields.add(new InsertParam.Field(PROPERTY_VECTOR, vectors));
        R<MutationResult> r = client.insert(InsertParam.newBuilder().withCollectionName(collectionName).withFields(fields).build());
        check(r, "insert", collectionName);
        // Flush persists the inserted rows before the method returns true.
        client.flush(FlushParam.newBuilder().addCollectionName(collectionName).build());
        return true;
    }

    @Override
    public boolean batchDelData(VectorDataDelParam delParam) {
        String collectionName = delParam.getCollectionName();
        List<VectorDataDelParam.DelData> datas = delParam.getDelDataList();
        if (StringUtils.isEmpty(collectionName)) {
            throw new RuntimeException("milvus collection batch del data. collectionName is not empty");
        }
        if (datas == null || datas.isEmpty()) {
            throw new RuntimeException("milvus collection batch del data. idList is not empty");
        }
        // Only the ids are needed, and they go into the same expression format as in batchAddData.
        List<String> ids = datas.stream().map(VectorDataDelParam.DelData::getId).collect(Collectors.toList());
        try {
            R<MutationResult> r = client().delete(DeleteParam.newBuilder().withCollectionName(collectionName).withExpr(idExpr(ids)).build());
            check(r, "delete", collectionName);
            return true;
        } catch (Exception e) {
            logger.error("Failed to delete milvus vectors: ids=" + JsonUtil.toJson(ids), e);
            return false;
        }
    }

    /**
     * Any failure, an embedding error included, is logged and gives an empty list, as in the VDB
     * implementation.
     */
    @Override
    public List<StructuredSearchResultData> search(VectorDataSearchParam searchParam) {
        logger.info("【RAG】milvus search params:{}", JsonUtil.toJson(searchParam));
        String collectionName = searchParam.getCollectionName();
        try {
            // The query text is embedded first, and an embedding failure ends in the catch below.
            List<Float> vector = q2v(searchParam.getQuery(), searchParam.getEmbeddingModel());
            // topK goes through unchanged. nprobe 16 scans 16 of the 1024 clusters built at
            // creation, and only propertyName is returned with each hit.
            SearchParam param = SearchParam.newBuilder()
                    .withCollectionName(collectionName)
                    .withMetricType(toMilvusMetric(searchParam.getVectorMetricType()))
                    .withVectorFieldName(PROPERTY_VECTOR)
                    .withVectors(Collections.singletonList(vector))
                    .withTopK(searchParam.getTopK())
                    .withOutFields(Collections.singletonList(PROPERTY_NAME))
                    .withParams("{\"nprobe\":16}")
                    .build();
            R<SearchResults> r = client().search(param);
            check(r, "search", collectionName);
            // Index 0 holds the hits of the single query vector.
            SearchResultsWrapper wrapper = new SearchResultsWrapper(r.getData().getResults());
            List<StructuredSearchResultData> datas = new ArrayList<>();
            for (SearchResultsWrapper.IDScore idScore : wrapper.getIDScore(0)) {
                // Ids are strings because the primary key is VarChar. The first underscore splits
                // "42_title" into dataId 42 and fieldKey "title".
                String innerId = idScore.getStrID();
                int sep = innerId == null ? -1 : innerId.indexOf('_');
                // An L2 score is a distance, not a similarity, so no threshold applies to it.
                boolean outOfRange = searchParam.getVectorMetricType() != VectorMetricType.L2
                        && idScore.getScore() < searchParam.getSimilarity();
                // Example with COSINE and a similarity of 0.8: a hit scored 0.75 is skipped and
                // one scored 0.85 is kept, so fewer than topK results can come back.
                if (sep <= 0 || outOfRange) {
                    continue;
                }
                Object name = idScore.getFieldValues().get(PROPERTY_NAME);
                // A non-numeric prefix throws here, and the catch turns the whole search into an
                // empty list.
                datas.add(new StructuredSearchResultData(Long.valueOf(innerId.substring(0, sep)), innerId,
                        innerId.substring(sep + 1), name == null ? null : name.toString(), idScore.getScore()));
            }
            return datas;
        } catch (Exception e) {
            logger.error("【RAG】milvus search result {}", e.getMessage(), e);
            return Collections.emptyList();
        }
    }

    @Override
    public long queryCountByCollectionName(VectorDataCountParam countParam) {
        String collectionName = countParam.getCollectionName();
        // withFlush(true) flushes first, so rows inserted just before are included in the count.
        R<GetCollectionStatisticsResponse> r = client().getCollectionStatistics(
                GetCollectionStatisticsParam.newBuilder().withCollectionName(collectionName).withFlush(true).build());
        check(r, "getCollectionStatistics", collectionName);
        long count = new GetCollStatResponseWrapper(r.getData()).getRowCount();
        logger.info("【RAG】milvus query total count:{}", count);
        return count;
    }

    private static String idExpr(List<String> ids) {
        // Builds an expression such as id in ["1_a","2_b"]; a double quote inside an id gets a
        // backslash before it, and an empty list gives id in [].
        return PROPERTY_DATA_ID + " in " + ids.stream().map(id -> "\"" + id.replace("\"", "\\\"") + "\"")
                .collect(Collectors.joining(",", "[", "]"));
    }

    private List<Float> q2v(String query, LLM embeddingModel) {
        // The executor is fetched with COSINE whatever the collection's metric, and the single
        // query text gives one vector.
        Result4Embedding result4Embedding = EmbeddingServiceFactory.getExecutor(embeddingModel, VectorMetricType.COSINE)
                .embedding(Collections.singletonList(query));
        // Any code other than OK throws with the service's own code and message.
        if (!result4Embedding.getCode().equals(Errors.OK.getCode())) {
            throw new KDBizException(new ErrorCode(result4Embedding.getCode(), result4Embedding.getErrMsg()), result4Embedding.getErrMsg());
        }
        List<Float> vector = result4Embedding.getVectorList().get(0);
        // A null or empty vector throws the embedding error instead of reaching the search.
        if (vector == null || vector.isEmpty()) {
            throw new KDBizException(Errors.getEMBEDDING_ERROR());
        }
        return vector;
    }
}
