/*
 * Backs the vector service with the default client from VDBManager: it creates, drops, checks and
 * counts collections, inserts and deletes vectors, and runs similarity searches. Every collection
 * uses the one schema from buildCollectionMeta, which holds an id field, a string field and a
 * double vector field with cosine or L2 similarity. batchAddData rebuilds that schema from the
 * collection's gai_repo_schema row, and it takes the dimension from the embedding model's
 * executor. search turns the query text into a vector through Q2V and then queries the same vector
 * field.
 */
package kd.ai.gai.core.search.index.service.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.ai.gai.core.domain.llm.base.Result4Embedding;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.VectorMetricType;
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
import kd.ai.gai.core.service.embedding.EmbeddingService;
import kd.ai.gai.core.service.embedding.EmbeddingServiceFactory;
import kd.ai.gai.core.service.vdb.service.VDBServiceConverter;
import kd.ai.vdb.VDBClient;
import kd.ai.vdb.VDBManager;
import kd.ai.vdb.objects.CollectionData;
import kd.ai.vdb.objects.CollectionMeta;
import kd.ai.vdb.objects.DataType;
import kd.ai.vdb.objects.FieldMeta;
import kd.ai.vdb.objects.IdFieldMeta;
import kd.ai.vdb.objects.VectorFieldMeta;
import kd.ai.vdb.objects.VectorSimilarity;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

import org.jetbrains.annotations.NotNull;

/**
 * ES 向量索引
 **/
public class ESVectorServiceImpl implements VectorService {

    private static Log logger = LogFactory.getLog(ESVectorServiceImpl.class);

    private final String PROPERTY_DATA_ID="_id";
    /**
     * Name of the string field that holds each entry's property name, both in the schema and in
     * appended rows.
     */
    private final String PROPERTY_NAME = "propertyName";
    /**
     * Name of the vector field. buildCollectionMeta defines it and search queries it, so both must
     * keep using this one constant.
     */
    private final String PROPERTY_VECTOR = "propertyVector";

    @Override
    public boolean createCollection(VectorCollectionCreateParam createParam) {
        logger.info("【RAG】ES Vector createCollection param:【{}】 start", JsonUtil.toJson(createParam));
        String collectionName = createParam.getCollectionName();
        // A null or empty name is rejected before the client is contacted.
        if (StringUtils.isEmpty(collectionName)) {
            throw new RuntimeException("ES Vector create collection ,collectionName is not empty");
        }
        VDBClient vdbClient = VDBManager.getDefaultClient();
        // The dimension and metric come straight from the caller; an unrecognised metric falls
        // back to cosine inside buildCollectionMeta.
        CollectionMeta collection = buildCollectionMeta(collectionName, createParam.getDim(), createParam.getVectorMetricType());
        vdbClient.createCollection(collection);
        logger.info("【RAG】ES Vector collectionName:{} createCollection end", collectionName);
        // The result is true whenever the client call returns; failures reach the caller only as
        // exceptions.
        return true;
    }

    @Override
    public boolean dropCollection(VectorCollectionDropParam dropParam) {
        logger.info("【RAG】ES Vector delete collection start,dropParam: {}", JsonUtil.toJson(dropParam));
        String collectionName = dropParam.getCollectionName();
        VDBClient vdbClient = VDBManager.getDefaultClient();
        // Unlike createCollection, the name is passed to the client without an emptiness check.
        vdbClient.dropCollection(collectionName);
        logger.info("【RAG】milvus delete collection {} ", collectionName);
        return true;
    }

    @Override
    public boolean collectionExist(VectorCollectionNameParam collectionNameParam) {
        logger.info("【RAG】ES Vector collection exit start,collectionNameParam: {}", JsonUtil.toJson(collectionNameParam));
        String collectionName = collectionNameParam.getCollectionName();
        VDBClient vdbClient = VDBManager.getDefaultClient();
        boolean exit = vdbClient.existsCollection(collectionName);
        logger.info("【RAG】ES Vector collection:{}  exit:{} end", collectionName, exit);
        return exit;
    }

    @Override
    public boolean createIndex(VectorIndexSchema indexSchema) {
        // Nothing is sent to the client; the vector field's similarity is already fixed when
        // buildCollectionMeta creates the collection.
        return true;
    }

    @Override
    public boolean batchAddData(VectorDataAddParam addData) {
        logger.info("【RAG】milvus batchAddData start,addData: {}", JsonUtil.toJson(addData));
        String collectionName = addData.getCollectionName();
        List<VectorData> indexDatas = addData.getVectorDataList();
        if (StringUtils.isEmpty(collectionName)) {
            throw new RuntimeException("milvus collection batch add data. collectionName is not empty");
        }
        if (indexDatas == null || indexDatas.isEmpty()) {
            throw new RuntimeException("milvus collection batch add data. indexData is not empty");
        }
        int size = indexDatas.size();
        // The model and metric are read from the gai_repo_schema row whose vector_collection_name
        // equals this collection's name, so the collection must have such a row.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("gai_repo_schema", "vector_metric_type,vector_model", new QFilter[]{
                new QFilter("vector_collection_name", "=", collectionName)
        });
        String embeddingModelVal = dynamicObject.getString("vector_model");
        String vectorMetricTypeVal = dynamicObject.getString("vector_metric_type");
        LLM embeddingModel = LLM.parse(embeddingModelVal);
        // The executor is always fetched with COSINE, whatever metric is stored; it is used here
        // only to read the dimension of the stored model.
        EmbeddingService executor = EmbeddingServiceFactory.getExecutor(embeddingModel, VectorMetricType.COSINE);
        int dimension = executor.getDimension();
        VectorMetricType vectorMetricType = VectorMetricType.parse(vectorMetricTypeVal);
        // The schema is rebuilt rather than fetched, so its field names and dimension must match
        // those used when the collection was created.
        CollectionMeta collectionMeta = buildCollectionMeta(collectionName, dimension, vectorMetricType);
        VDBClient vdbClient = VDBManager.getDefaultClient();
        // The collection data is sized up front to the number of entries in the batch.
        CollectionData collectionData = new CollectionData(collectionMeta, size);
        for (int j = 0; j < indexDatas.size(); j++) {
            VectorData indexData = indexDatas.get(j);
            List<Float> propertyVector = indexData.getPropertyVector();
            // Each Float is widened to double because the vector field is declared DOUBLE; a null
            // element fails on unboxing.
            double [] doubleVector=new double[propertyVector.size()];
            for(int i=0;i<propertyVector.size();i++){
                doubleVector[i]=propertyVector.get(i);
            }
            // Values are appended in field order: id, property name, vector, matching the fields
            // added in buildCollectionMeta.
            collectionData.append(indexData.getId(),indexData.getPropertyName(),doubleVector);
        }
        // The whole batch goes in one insert call, and true follows only if that call returns.
        vdbClient.insert(collectionData);
        return true;
    }

    @Override
    public boolean batchDelData(VectorDataDelParam delParam) {
        logger.info("【RAG】milvus batch del delParam is :{}", JsonUtil.toJson(delParam));
        String collectionName = delParam.getCollectionName();
        List<VectorDataDelParam.DelData> datas = delParam.getDelDataList();
        if (StringUtils.isEmpty(collectionName)) {
            // The message text says "add", but this check guards the delete path.
            throw new RuntimeException("milvus collection batch add data. collectionName is not empty");
        }
        if (datas == null || datas.isEmpty()) {
            throw new RuntimeException("milvus collection batch del data. idList is not empty");
        }
        // Only the ids are used; any other content of DelData is ignored.
        List<String> dataIds = new ArrayList<>(datas.size());
        try {
            for (VectorDataDelParam.DelData data: datas) {
                dataIds.add(data.getId());
            }
            VDBClient vdbClient = VDBManager.getDefaultClient();
            // The ids go to the client as an Object array built from the list.
            vdbClient.delete(collectionName, dataIds.toArray());
            logger.info("Successfully deleted vector chunks: count={}, collection={}",
                    dataIds.size(), collectionName);
            return true;
        } catch (Exception e) {
            // Any failure is logged with the ids and turned into false rather than thrown, unlike
            // batchAddData, which lets exceptions propagate.
            logger.error("Failed to delete chunks: chunkIds=" + JsonUtil.toJson(dataIds), e);
            return false;
        }
    }

    @Override
    public List<StructuredSearchResultData> search(VectorDataSearchParam searchParam) {
        logger.info("【RAG】ES search params:{}", JsonUtil.toJson(searchParam));
        String collectionName = searchParam.getCollectionName();
        String query = searchParam.getQuery();
        // topK is the only bound passed to the client search.
        int topK = searchParam.getTopK();
        float similarity = searchParam.getSimilarity();
        try {
            LLM embeddingModel = searchParam.getEmbeddingModel();
            VDBClient vdbClient = VDBManager.getDefaultClient();
            //question to vector
            List<Float> vector = Q2V(query, embeddingModel);
            // The query vector is widened to double so it matches the DOUBLE vector field it is
            // compared against.
            double [] destVector=new double[vector.size()];
            for(int i=0;i<vector.size();i++){
                destVector[i]=vector.get(i);
            }
            // An empty array of output fields is passed, so no extra fields are requested beyond
            // what the client returns by default.
            String[] outFields=new String[0];
            // The search runs against the vector field named by PROPERTY_VECTOR and returns at
            // most topK entries.
            CollectionData collectionData = vdbClient.search(collectionName, PROPERTY_VECTOR, destVector, topK,outFields);
            logger.info("【RAG】ES search result {}", collectionData);
            // A null or empty result becomes an empty list rather than being handed to the
            // converter.
            if (collectionData == null || collectionData.size() == 0) {
                logger.debug("【RAG】ES search Empty CollectionData, returning empty result list");
                return Collections.emptyList();
            }
            // The similarity threshold is handed to the converter. The client search itself is
            // bounded only by topK. An L2 score is a distance, so no threshold applies to it.
            return VDBServiceConverter.toSearchSKVectorResult(collectionData,
                    searchParam.getVectorMetricType() == VectorMetricType.L2 ? 0F : similarity);
        } catch (Exception e) {
            // Any failure, including an embedding error raised by Q2V, is logged and yields an
            // empty list, so callers cannot tell a failure from a search with no hits.
            logger.error("【RAG】milvus search result {}", e.getMessage(), e);
            return Collections.emptyList();
        }
    }

    @Override
    public long queryCountByCollectionName(VectorDataCountParam countParam) {
        logger.info("【RAG】ES query total params:{}", JsonUtil.toJson(countParam));
        String collectionName = countParam.getCollectionName();
        VDBClient vdbClient = VDBManager.getDefaultClient();
        // The count comes straight from the client for the named collection.
        long count = vdbClient.count(collectionName);
        logger.info("【RAG】ES query total count:{}", count);
        return count;
    }

    /**
     * Builds the one schema shared by createCollection and batchAddData; changing field names or
     * types here changes both paths.
     */
    private CollectionMeta buildCollectionMeta(String collectionName, int dim, VectorMetricType vectorMetricType) {
        CollectionMeta collection = new CollectionMeta();
        collection.setName(collectionName);
        VectorSimilarity vectorSimilarity;
        // For example, COSINE maps to cosine and L2 maps to L2, while null or any other metric
        // maps to cosine and logs a warning.
        if (vectorMetricType == VectorMetricType.COSINE) {
            vectorSimilarity = VectorSimilarity.COSINE;
        } else if (vectorMetricType == VectorMetricType.L2) {
            vectorSimilarity = VectorSimilarity.L2;
        } else {
            vectorSimilarity = VectorSimilarity.COSINE;
            logger.warn("【RAG】vectorMetricType is not exist,use default value:{}", vectorSimilarity);
        }
        // Fields are added as id, string, then vector; batchAddData appends values in this same
        // order.
        collection.addField(new IdFieldMeta());
        collection.addField(new FieldMeta(PROPERTY_NAME,DataType.STRING));
        collection.addField(new VectorFieldMeta(PROPERTY_VECTOR, DataType.DOUBLE, dim, vectorSimilarity));
        return collection;
    }

    @NotNull
    private List<Float> Q2V(String query, LLM embeddingModel) {
        // The query is embedded as a one-element list with the COSINE executor, matching the
        // executor batchAddData uses to read the dimension.
        Result4Embedding result4Embedding = EmbeddingServiceFactory.getExecutor(embeddingModel, VectorMetricType.COSINE)
                .embedding(Collections.singletonList(query));
        // Any code other than Errors.OK's code raises a KDBizException that carries the provider's
        // code and message.
        if (!result4Embedding.getCode().equals(Errors.OK.getCode())) {
            throw new KDBizException(new ErrorCode(result4Embedding.getCode(), result4Embedding.getErrMsg()), result4Embedding.getErrMsg());
        }
        // Index 0 is taken because exactly one text was sent.
        List<Float> vector = result4Embedding.getVectorList().get(0);
        // A null or empty vector is reported as the embedding error, not returned, so search never
        // sends an empty vector to the client.
        if (vector == null || vector.isEmpty()) {
            logger.error(Errors.getEMBEDDING_ERROR().getMessage());
            throw new KDBizException(Errors.getEMBEDDING_ERROR());
        }
        return vector;
    }


}
