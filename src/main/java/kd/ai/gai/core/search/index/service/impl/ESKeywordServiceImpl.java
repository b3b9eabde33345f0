/*
 * Every operation calls ESClientFactory.getEsClient() on each use and works through ESService
 * helpers or the high-level client directly. Writes go only to the current index name, while
 * reads, deletes, counts and existence checks walk the set built by names(), current name first
 * and old name second. In the data methods, failures are logged and rethrown as KDBizException
 * with REPO_FT_ERR; createIndex, delIndex and indexExist let IOException through instead. Search
 * hits are turned back into dataId and fieldKey by splitting the document id at its first
 * underscore.
 */
package kd.ai.gai.core.search.index.service.impl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.code.GaiExceptionUtil;
import kd.ai.gai.core.domain.dto.repo.RepoFulltextIndex;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.enuz.es.ESDataType;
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
import kd.ai.gai.core.service.es.ESClientFactory;
import kd.ai.gai.core.service.es.ESService;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.core.CountRequest;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.builder.SearchSourceBuilder;

/**
 * Keyword (full-text) index service on a dedicated Elasticsearch server, used when the system
 * property "elasticsearch.server.gaisearch" is set or the tenant uses Milvus. Each index stores
 * documents of propertyName and propertyVal under the id "dataId_fieldKey". Indexes made before
 * names were sanitised (oldIndexName) are still read and cleaned.
 */
public class ESKeywordServiceImpl implements KeywordService {

    private static Log logger = LogFactory.getLog(ESKeywordServiceImpl.class);

    /**
     * Mapping type passed to ESService when creating an index and when deleting by query.
     */
    private static final String indexType = ESIndexType.DOC.toString();

    private static final String PROPERTY_NAME = "propertyName";
    private static final String PROPERTY_VAL = "propertyVal";
    /**
     * Search fetches only these two source fields.
     */
    private static final String[] FULLTEXT_RETURN_FIELDS = new String[]{PROPERTY_NAME, PROPERTY_VAL};

    private RestHighLevelClient client() {
        return ESClientFactory.getEsClient();
    }

    @Override
    public boolean createIndex(KeywordIndexCreateParam createParam) throws IOException {
        String indexName = createParam.getIndexName();
        logger.info("【RAG】structured repo init fullText build es index :{}", indexName);
        // Checked before any remote call; an empty name throws a plain RuntimeException, not a
        // KDBizException.
        if (StringUtils.isEmpty(indexName)) {
            throw new RuntimeException("ES create index ,index is not empty");
        }
        ESService es = ESService.getInstance();
        // Only the current name is checked, so an existing old-named index does not stop the new
        // index from being created.
        if (es.isIndexExist(client(), indexName)) {
            logger.info("【RAG】structured repo init fullText es index is exist,no init");
            return true;
        }
        // A missing tokenizer falls back to IKMAXWORD, and both fields share the same analyzer.
        ESTokenizerType tokenizerType = createParam.getTokenizerType() == null ? ESTokenizerType.IKMAXWORD : createParam.getTokenizerType();
        RepoFulltextIndex[] fields = new RepoFulltextIndex[]{
                new RepoFulltextIndex(PROPERTY_NAME, ESDataType.STRING, tokenizerType),
                new RepoFulltextIndex(PROPERTY_VAL, ESDataType.STRING, tokenizerType)
        };
        es.createIndex(client(), indexName, indexType, es.buildMappingIndex(indexType, fields));
        logger.info("【RAG】structured repo init fullText create es index:{} end", indexName);
        return true;
    }

    @Override
    public boolean delIndex(KeywordIndexDropParam dropParam) throws IOException {
        ESService es = ESService.getInstance();
        // Deletes the current index and then the old one, or just one index when the names are
        // equal or one of them is empty.
        for (String index : names(dropParam.getIndexName(), dropParam.getOldIndexName())) {
            logger.info("repo del fullText es index :{}", index);
            es.deleteIndex(client(), index);
        }
        return true;
    }

    @Override
    public boolean batchAddData(KeywordDataAddParam addParam) {
        try {
            List<KeywordData> keywordDatas = addParam.getKeywordDatas();
            // Null or empty rows throw here, unlike batchDelData, which returns 0 when there are
            // no rows.
            if (keywordDatas == null || keywordDatas.isEmpty()) {
                logger.error("【RAG】structured repo fullText es batch add data addParam is null");
                throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.REPO_FT_ERR, ResManager.loadKDString("结构化知识库新增数据，参数为null",
                        "ESKeywordServiceImpl_0", "ai-gai-core")));
            }
            // WAIT_UNTIL makes the bulk call return only after a refresh, so the added rows are
            // visible to the next search.
            BulkRequest bulk = new BulkRequest().setRefreshPolicy(WriteRequest.RefreshPolicy.WAIT_UNTIL);
            for (KeywordData data : keywordDatas) {
                Map<String, Object> source = new HashMap<>(4);
                source.put(PROPERTY_NAME, data.getPropertyName());
                source.put(PROPERTY_VAL, data.getPropertyVal());
                // Only the current index gets new rows. An index request with an existing id
                // overwrites that document, so adding a row again replaces it.
                bulk.add(new IndexRequest(addParam.getIndexName()).id(data.getId()).source(source));
            }
            BulkResponse response = client().bulk(bulk, RequestOptions.DEFAULT);
            // Partial failures give false, and the items that succeeded stay indexed.
            if (response.hasFailures()) {
                logger.error("【RAG】structured repo fullText es batch add data failed:{}", response.buildFailureMessage());
                return false;
            }
            return true;
        } catch (KDBizException e) {
            throw e;
        } catch (Throwable throwable) {
            logger.error("【RAG】structured repo fullText es batch add data error msg:{}", throwable.getMessage(), throwable);
            throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.REPO_FT_ERR, throwable.getMessage()));
        }
    }

    /**
     * Returns how many documents were deleted, summed over the current and the old index.
     */
    @Override
    public long batchDelData(KeywordDataDelParam delParam) {
        try {
            // A missing param or index name throws; a missing old name is allowed.
            if (delParam == null || StringUtils.isEmpty(delParam.getIndexName())) {
                throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.REPO_FT_ERR, ResManager.loadKDString("结构化知识库删除全文本数据，indexName为null",
                        "ESKeywordServiceImpl_1", "ai-gai-core")));
            }
            List<KeywordDataDelParam.DelData> datas = delParam.getDatas();
            if (datas == null || datas.isEmpty()) {
                return 0;
            }
            // All the ids go into one ids query, which is sent to each index.
            String[] ids = new String[datas.size()];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = datas.get(i).getId();
            }
            ESService es = ESService.getInstance();
            long delCount = 0;
            for (String index : names(delParam.getIndexName(), delParam.getOldIndexName())) {
                // Missing indexes are skipped, so a repo with only the old or only the new index
                // still works. The counts are summed, e.g. 3 deleted from the new index and 2 from
                // the old one gives 5.
                if (es.isIndexExist(client(), index)) {
                    delCount += es.deleteByQuery(client(), index, indexType, QueryBuilders.idsQuery().addIds(ids));
                }
            }
            logger.info("【RAG】structured repo fullText es batch delete data deleted count=" + delCount);
            return delCount;
        } catch (KDBizException e) {
            throw e;
        } catch (Exception e) {
            logger.error("【RAG】structured repo fullText es batch delete data error msg：{}", e.getMessage(), e);
            throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.REPO_FT_ERR, e.getMessage()));
        }
    }

    @Override
    public boolean indexExist(KeywordIndexNameParam indexNameParam) throws IOException {
        ESService es = ESService.getInstance();
        // Current name first; one existing index is enough to return true.
        for (String index : names(indexNameParam.getIndexName(), indexNameParam.getOldIndexName())) {
            if (es.isIndexExist(client(), index)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public List<StructuredSearchResultData> search(KeywordDataSearchParam searchParam) {
        try {
            logger.info("【RAG-结构化知识库-全文检索】ES 参数：{}", JsonUtil.toJson(searchParam));
            // Searching both names lets a repo that is still on the old index return hits.
            Set<String> indexes = names(searchParam.getIndexName(), searchParam.getOldIndexName());
            // Match query on propertyVal only. A negative topK becomes size 0, so no hits come
            // back.
            SearchSourceBuilder source = new SearchSourceBuilder()
                    .query(QueryBuilders.matchQuery(PROPERTY_VAL, searchParam.getQuery()))
                    .size(Math.max(searchParam.getTopK(), 0))
                    .fetchSource(FULLTEXT_RETURN_FIELDS, null);
            SearchRequest request = new SearchRequest(indexes.toArray(new String[0])).source(source);
            // Either index may be missing; the other is still searched.
            request.indicesOptions(IndicesOptions.LENIENT_EXPAND_OPEN);
            SearchHits hits = ESService.getInstance().search(client(), request);
            List<StructuredSearchResultData> results = new ArrayList<>();
            for (SearchHit hit : hits) {
                String innerId = hit.getId();
                // Ids are "dataId_fieldKey" and are split at the first underscore, so "123_a_b"
                // gives dataId 123 and fieldKey "a_b". Ids with no underscore, a leading
                // underscore or a non-numeric prefix are skipped rather than failing the search.
                int sep = innerId == null ? -1 : innerId.indexOf('_');
                if (sep <= 0) {
                    continue;
                }
                Long dataId;
                try {
                    dataId = Long.valueOf(innerId.substring(0, sep));
                } catch (NumberFormatException e) {
                    continue;
                }
                // The name comes from the stored source, and a hit without it gets a null name.
                // The score is the raw Elasticsearch relevance score, not a value limited to 0 to
                // 1.
                Object name = hit.getSourceAsMap() == null ? null : hit.getSourceAsMap().get(PROPERTY_NAME);
                results.add(new StructuredSearchResultData(dataId, innerId, innerId.substring(sep + 1),
                        name == null ? null : name.toString(), hit.getScore()));
            }
            return results;
        } catch (Exception e) {
            logger.error("【RAG-结构化知识库-全文检索】ES 异常：{}", e.getMessage(), e);
            throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.REPO_FT_ERR, e.getMessage()));
        }
    }

    @Override
    public long queryCountByIndexName(KeywordDataCountParam countParam) {
        logger.info("【RAG】structured repo es query count params:{}", JsonUtil.toJson(countParam));
        try {
            // One request counts across both indexes, so a repo with rows in both gets their
            // total.
            Set<String> indexes = names(countParam.getIndexName(), countParam.getOldIndexName());
            CountRequest request = new CountRequest(indexes.toArray(new String[0]));
            // Lenient like search, so a missing index adds nothing instead of failing the count.
            request.indicesOptions(IndicesOptions.LENIENT_EXPAND_OPEN);
            return client().count(request, RequestOptions.DEFAULT).getCount();
        } catch (Exception e) {
            logger.error("【RAG】structured repo es query count by indexName error :{}", e.getMessage(), e);
            throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.REPO_FT_ERR, e.getMessage()));
        }
    }

    /**
     * The current name, then the old one when it is set and differs.
     */
    private static Set<String> names(String indexName, String oldIndexName) {
        // Insertion order keeps the current name before the old one, and the set drops the old
        // name when it equals the current one. For example, ("a","a") gives [a], (null,"b") gives
        // [b], and two empty names give an empty set.
        Set<String> names = new LinkedHashSet<>(2);
        if (StringUtils.isNotEmpty(indexName)) {
            names.add(indexName);
        }
        if (StringUtils.isNotEmpty(oldIndexName)) {
            names.add(oldIndexName);
        }
        return names;
    }
}
