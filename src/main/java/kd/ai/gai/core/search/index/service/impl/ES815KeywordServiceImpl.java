/*
 * Stores and searches keyword (full-text) entries for a structured knowledge base in a collection
 * of the default VDB client from VDBManager. Each method fetches that client and addresses a
 * collection by its index name. The collection schema, built by buildIndexMeta, has an id field
 * plus propertyName and propertyVal, both text fields with the default tokenizer. createIndex and
 * delIndex check whether the collection exists first, so repeating either call returns true
 * without error. batchAddData shapes its rows from the same schema, and search matches propertyVal
 * and returns propertyName and propertyVal for each hit; the data methods wrap any failure in a
 * KDBizException with REPO_FT_ERR.
 */
package kd.ai.gai.core.search.index.service.impl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.code.GaiExceptionUtil;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.enuz.es.ESIndexType;
import kd.ai.gai.core.enuz.es.ESTokenizerType;
import kd.ai.gai.core.search.index.param.keyword.KeywordData;
import kd.ai.gai.core.search.index.param.keyword.KeywordDataAddParam;
import kd.ai.gai.core.search.index.param.keyword.KeywordDataCountParam;
import kd.ai.gai.core.search.index.param.keyword.KeywordDataDelParam;
import kd.ai.gai.core.search.index.param.keyword.KeywordDataSearchParam;
import kd.ai.gai.core.search.index.param.keyword.KeywordIndexCreateParam;
import kd.ai.gai.core.search.index.param.keyword.KeywordIndexDropParam;
import kd.ai.gai.core.search.index.param.keyword.KeywordIndexNameParam;
import kd.ai.gai.core.search.index.param.structured.StructuredSearchResultData;
import kd.ai.gai.core.search.index.service.KeywordService;
import kd.ai.gai.core.service.vdb.service.VDBServiceConverter;
import kd.ai.vdb.Filter;
import kd.ai.vdb.QueryParameters;
import kd.ai.vdb.VDBClient;
import kd.ai.vdb.VDBManager;
import kd.ai.vdb.objects.CollectionData;
import kd.ai.vdb.objects.CollectionMeta;
import kd.ai.vdb.objects.FieldMeta;
import kd.ai.vdb.objects.IdFieldMeta;
import kd.ai.vdb.objects.TokenizeType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * Implements KeywordService by delegating every operation to the default VDB client.
 */
public class ES815KeywordServiceImpl implements KeywordService {

    private static Log logger = LogFactory.getLog(ES815KeywordServiceImpl.class);

    private static final String indexType = ESIndexType.DOC.toString();

    /**
     * Creates the collection only when it is absent and returns true in both cases; failures from
     * the client propagate unchanged.
     */
    @Override
    public boolean createIndex(KeywordIndexCreateParam createParam) throws IOException {
        String indexName = createParam.getIndexName();
        logger.info("【RAG】structured repo init fullText build index :{}", indexName);
        // An empty name is rejected before the client is contacted.
        if (StringUtils.isEmpty(indexName)) {
            throw new RuntimeException("ES create index ,index is not empty");
        }
        VDBClient vdbClient = VDBManager.getDefaultClient();
        boolean indexExist = vdbClient.existsCollection(indexName);
        logger.info("【RAG】structured repo init fullText index exist:{}", indexExist);
        // An existing collection is kept as it is, so a later change to buildIndexMeta does not
        // reach collections that already exist.
        if (!indexExist) {
            // The tokenizer type is only checked to log a warning; buildIndexMeta always uses
            // TokenizeType.DEFAULT whatever value was passed.
            ESTokenizerType tokenizerType = createParam.getTokenizerType();
            if (null == tokenizerType) {
                logger.warn("【RAG】structured repo init fullText index ESTokenizerType is null,default:ik_max_word");
            }
            CollectionMeta indexMeta = buildIndexMeta(indexName);
            vdbClient.createCollection(indexMeta);
            logger.info("【RAG】structured repo init fullText create index:{},indexType:{} end ", indexName, indexType);
        } else {
            logger.info("【RAG】structured repo init fullText index is exist,no init");
        }
        return true;

    }

    /**
     * These names are shared by the schema, the insert in batchAddData, the search filter and the
     * returned fields, so renaming one changes all of them together.
     */
    final private String PROPERTY_DATA_ID = "id";
    final private String PROPERTY_NAME = "propertyName";
    final private String PROPERTY_VAL = "propertyVal";
    /**
     * The search asks only for these two fields, so the id is not among the requested fields.
     */
    final private String[] FULLTEXT_RETURN_FIELDS = new String[] {
        PROPERTY_NAME,
        PROPERTY_VAL
    };

    /**
     * Field order here is the column order that batchAddData relies on when it appends each row.
     */
    private CollectionMeta buildIndexMeta(String indexName) {
        CollectionMeta collection = new CollectionMeta();
        collection.setName(indexName);
        collection.addField(new IdFieldMeta());
        collection.addField(FieldMeta.text(PROPERTY_NAME, TokenizeType.DEFAULT));
        collection.addField(FieldMeta.text(PROPERTY_VAL, TokenizeType.DEFAULT));
        return collection;
    }

    /**
     * Dropping a collection that does not exist does nothing and still returns true.
     */
    @Override
    public boolean delIndex(KeywordIndexDropParam dropParam) throws IOException {
        String indexName = dropParam.getIndexName();
        VDBClient vdbClient = VDBManager.getDefaultClient();
        boolean indexExist = vdbClient.existsCollection(indexName);
        if (indexExist) {
            logger.info("repo del fullText dropParam :{}", JsonUtil.toJson(dropParam));
            vdbClient.dropCollection(indexName);
            logger.info("repo del fullText index end");
        }
        return true;
    }

    /**
     * Builds one batch from the whole list and inserts it with a single client call.
     */
    @Override
    public boolean batchAddData(KeywordDataAddParam addParam) {
        try {
            logger.info("【RAG】structured repo fullText batch add data addParam :{}", addParam);
            List<KeywordData> keywordDatas = addParam.getKeywordDatas();
            // A null or empty list is rejected; that KDBizException is caught below and wrapped
            // again using its message.
            if (keywordDatas == null || keywordDatas.isEmpty()) {
                logger.error("【RAG】structured repo fullText batch add data addParam is null");
                throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.REPO_FT_ERR, ResManager.loadKDString("结构化知识库新增数据，参数为null",
                    "ES815KeywordServiceImpl_0", "ai-gai-core")));
            }

            String indexName = addParam.getIndexName();
            VDBClient vdbClient = VDBManager.getDefaultClient();
            // The schema is rebuilt in memory only to shape the rows, and no collection is created
            // here.
            CollectionMeta indexMeta = buildIndexMeta(indexName);
            // The list size is passed as the row count of the batch.
            CollectionData collectionData = new CollectionData(indexMeta, keywordDatas.size());
            for (KeywordData ftd : keywordDatas) {
                // Values are appended in schema order: id, then propertyName, then propertyVal.
                collectionData.append(ftd.getId(), ftd.getPropertyName(), ftd.getPropertyVal());
            }
            vdbClient.insert(collectionData);

            return true;
        } catch (Throwable throwable) {
            logger.error("【RAG】structured repo fullText batch add data error msg:{}", throwable.getMessage(), throwable);
            throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.REPO_FT_ERR, throwable.getMessage()));
        }
    }

    /**
     * Deletes entries by id and returns the number of ids sent to the client.
     */
    @Override
    public long batchDelData(KeywordDataDelParam delParam) {
        try {
            logger.info("【RAG】structured repo fullText batch delete data delParam:【{}】", delParam);
            // The log line above runs before this check and prints a null parameter as it is.
            if (delParam == null) {
                logger.error("【RAG】structured repo fullText batchDelData delParam is not null");
                throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.REPO_FT_ERR, ResManager.loadKDString("结构化知识库删除全文本数据，参数为null",
                    "ES815KeywordServiceImpl_1", "ai-gai-core")));
            }
            String indexName = delParam.getIndexName();
            if (StringUtils.isEmpty(indexName)) {
                logger.error("【RAG】structured repo fullText batch delete data indexName is not null");
                String errMsg = ResManager.loadKDString("结构化知识库删除全文本数据，indexName为null",
                    "ES815KeywordServiceImpl_2", "ai-gai-core");
                throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.REPO_FT_ERR, errMsg));
            }
            List<KeywordDataDelParam.DelData> datas = delParam.getDatas();

            int delCount = 0;
            // A null list skips the client and returns 0. An empty list still calls delete, with
            // an empty array, and also returns 0.
            if (datas != null) {
                List<String> dataIds = new ArrayList<>(datas.size());
                for (KeywordDataDelParam.DelData data : datas) {
                    dataIds.add(data.getId());
                }
                VDBClient vdbClient = VDBManager.getDefaultClient();
                vdbClient.delete(indexName, dataIds.toArray());
                // The count is the list size, not a figure from the client: three ids give 3 even
                // if some were not stored.
                delCount = dataIds.size();
            }
            logger.info("【RAG】structured repo fullText batch delete data deleted count=" + delCount);
            return delCount;
        } catch (Exception e) {
            logger.error("【RAG】structured repo fullText batch delete data deleted error msg：{}", e.getMessage(), e);
            throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.REPO_FT_ERR, e.getMessage()));
        }
    }

    /**
     * Only reports whether the collection exists, with no wrapping of client errors.
     */
    @Override
    public boolean indexExist(KeywordIndexNameParam indexNameParam) throws IOException {
        logger.info("【RAG】structured repo fullText indexName exit indexNameParam :{}", indexNameParam);
        String indexName = indexNameParam.getIndexName();
        VDBClient vdbClient = VDBManager.getDefaultClient();
        boolean exit = vdbClient.existsCollection(indexName);
        logger.info("【RAG】structured repo fullText indexName exit :{}", exit);
        return exit;
    }


    /**
     * Returns at most topK hits converted by VDBServiceConverter.
     */
    @Override
    public List<StructuredSearchResultData> search(KeywordDataSearchParam searchParam) {
        try {
            logger.info("【RAG-结构化知识库-全文检索】参数：{}", JsonUtil.toJson(searchParam));
            String indexName = searchParam.getIndexName();
            String query = searchParam.getQuery();
            int topK = searchParam.getTopK();
            VDBClient vdbClient = VDBManager.getDefaultClient();
            // topK caps how many rows the query can return.
            QueryParameters params = new QueryParameters(indexName, topK, FULLTEXT_RETURN_FIELDS);
            // Only propertyVal is matched against the query; text in propertyName alone will not
            // produce a hit.
            Filter fullTextFilter = Filter.textMatch(PROPERTY_VAL, query, TokenizeType.DEFAULT, true, 1.0F);
            params.setFilter(fullTextFilter);
            CollectionData collectionData = vdbClient.query(params);
            return VDBServiceConverter.toSearchSKFullTextResult(collectionData);
        } catch (Exception e) {
            logger.error("【RAG-结构化知识库-全文检索】VDB 异常：{}", e.getMessage(), e);
            throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.REPO_FT_ERR, e.getMessage()));
        }
    }

    /**
     * Counts every entry in the collection named by the index name.
     */
    @Override
    public long queryCountByIndexName(KeywordDataCountParam countParam) {
        // This serialization runs outside the try block, so a failure here is not wrapped in
        // KDBizException.
        logger.info("【RAG】structured repo query count params:{}", JsonUtil.toJson(countParam));
        try {
            String indexName = countParam.getIndexName();
            VDBClient vdbClient = VDBManager.getDefaultClient();
            long count = vdbClient.count(indexName);
            logger.info("【RAG】structured repo query count by indexName :{}", count);
            return count;
        } catch (Exception e) {
            logger.error("【RAG】structured repo query count by indexName error :{}", e.getMessage(), e);
            throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.REPO_FT_ERR, e.getMessage()));
        }
    }
}
