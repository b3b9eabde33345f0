/*
 * Wraps the Elasticsearch calls of the full-text index: creating, checking and deleting indexes,
 * turning an ESQueryParam into a SearchRequest, searching, bulk indexing and deleting by query.
 * The service is a stateless singleton, and every operation takes its client from the caller,
 * normally ESClientFactory.getEsClient. buildMappingIndex produces the JSON that createIndex
 * expects, and buildSearchRequest produces the request that search runs. IOExceptions from the
 * client pass through to the caller.
 */
package kd.ai.gai.core.service.es;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.ai.gai.core.domain.dto.repo.RepoFulltextIndex;
import kd.ai.gai.core.enuz.es.ESDataType;
import kd.ai.gai.core.enuz.es.ESFilterType;
import kd.ai.gai.core.enuz.es.ESTokenizerType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.indices.CreateIndexRequest;
import org.elasticsearch.client.indices.GetIndexRequest;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.reindex.BulkByScrollResponse;
import org.elasticsearch.index.reindex.DeleteByQueryRequest;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.common.xcontent.XContentBuilder;

/**
 * Elasticsearch operations of the knowledge-base full-text index (typeless ES 7 API; the type
 * name is only logged).
 */
public class ESService {

    private static final Log logger = LogFactory.getLog(ESService.class);

    /**
     * The service holds no state, so one shared instance serves all threads.
     */
    private static final ESService INSTANCE = new ESService();

    private ESService() {
    }

    public static ESService getInstance() {
        return INSTANCE;
    }

    public boolean isIndexExist(RestHighLevelClient client, String index) throws IOException {
        return client.indices().exists(new GetIndexRequest(index), RequestOptions.DEFAULT);
    }

    /**
     * Creates the index with the mapping JSON made by {@link #buildMappingIndex}.
     */
    public boolean createIndex(RestHighLevelClient client, String index, String type, String mappingJson) throws IOException {
        CreateIndexRequest request = new CreateIndexRequest(index);
        // The mapping string is parsed with fastjson, and since a JSONObject is a Map, it is
        // passed as the mapping source. The type is used only in the log.
        JSONObject mapping = JSON.parseObject(mappingJson);
        request.mapping(mapping);
        boolean ack = client.indices().create(request, RequestOptions.DEFAULT).isAcknowledged();
        logger.info("【RAG】es create index:" + index + ", type:" + type + ", acknowledged:" + ack);
        return ack;
    }

    /**
     * The mapping of the fields: LONG fields as "long", STRING fields as "text" analysed with the
     * field's tokenizer (ik_max_word when none is given). For example
     * {"properties":{"repoId":{"type":"long"},"content":{"type":"text","analyzer":"ik_max_word",
     * "search_analyzer":"ik_max_word"}}}.
     */
    public String buildMappingIndex(String type, RepoFulltextIndex[] fields) {
        // Ordered JSONObjects keep the properties in the order of the fields array.
        JSONObject properties = new JSONObject(true);
        for (RepoFulltextIndex field : fields) {
            // Null entries and entries without a field name are skipped. A repeated field name
            // keeps its last definition.
            if (field == null || field.getField() == null) {
                continue;
            }
            JSONObject prop = new JSONObject(true);
            // Fields without a data type are mapped as STRING, so they become analysed text.
            ESDataType dataType = field.getDataType() == null ? ESDataType.STRING : field.getDataType();
            prop.put("type", dataType.getValue());
            if (dataType == ESDataType.STRING) {
                ESTokenizerType tokenizer = field.getTokenizerType() == null ? ESTokenizerType.IKMAXWORD : field.getTokenizerType();
                prop.put("analyzer", tokenizer.getValue());
                prop.put("search_analyzer", tokenizer.getValue());
            }
            properties.put(field.getField(), prop);
        }
        JSONObject mapping = new JSONObject(true);
        mapping.put("properties", properties);
        logger.debug("【RAG】es mapping of type " + type + ": " + mapping);
        return mapping.toJSONString();
    }

    /**
     * A search of the query's index: TERMS conditions filter, MATCH conditions score; only the
     * query's fields are fetched and at most topK hits come back, best first.
     */
    public SearchRequest buildSearchRequest(ESQueryParam queryParam) {
        // Example: filters [TERMS repoId [1,2], MATCH content "invoice"] with topK 5 give a bool
        // query that filters repoId in (1,2), requires a match on content and returns up to 5
        // hits.
        BoolQueryBuilder bool = QueryBuilders.boolQuery();
        List<ESFilterEntity> filters = queryParam.getFilters();
        if (filters != null) {
            for (ESFilterEntity filter : filters) {
                // Any type other than TERMS, null included, becomes a must match clause, which
                // counts toward the score.
                if (filter.getFilterType() == ESFilterType.TERMS) {
                    bool.filter(QueryBuilders.termsQuery(filter.getKey(), toValues(filter.getValue())));
                } else {
                    bool.must(QueryBuilders.matchQuery(filter.getKey(), filter.getValue()));
                }
            }
        }
        SearchSourceBuilder source = new SearchSourceBuilder()
                .query(bool)
                .size(Math.max(queryParam.getTopK(), 0))
                .fetchSource(queryParam.getFields(), null);
        return new SearchRequest(queryParam.getIndex()).source(source);
    }

    private static Collection<?> toValues(Object value) {
        // Collections pass through unchanged, object arrays are wrapped as lists, and anything
        // else becomes a one-element list.
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        return java.util.Collections.singletonList(value);
    }

    public SearchHits search(RestHighLevelClient client, SearchRequest request) throws IOException {
        return client.search(request, RequestOptions.DEFAULT).getHits();
    }

    /**
     * Deletes the index if it exists.
     */
    public boolean deleteIndex(RestHighLevelClient client, String index) throws IOException {
        // A missing index counts as deleted, and true is returned without a delete request.
        if (!isIndexExist(client, index)) {
            return true;
        }
        return client.indices().delete(new DeleteIndexRequest(index), RequestOptions.DEFAULT).isAcknowledged();
    }

    /**
     * Indexes the documents in one bulk request (ids chosen by the server) and waits until they
     * are searchable. False when any document failed.
     */
    public boolean batchInsertDoc(RestHighLevelClient client, String index, List<XContentBuilder> docs) throws IOException {
        if (docs == null || docs.isEmpty()) {
            return true;
        }
        BulkRequest bulk = new BulkRequest().setRefreshPolicy(WriteRequest.RefreshPolicy.WAIT_UNTIL);
        for (XContentBuilder doc : docs) {
            // No id is set, so indexing the same documents twice stores duplicates.
            bulk.add(new IndexRequest(index).source(doc));
        }
        BulkResponse response = client.bulk(bulk, RequestOptions.DEFAULT);
        // Bulk failures are per document, so when false is returned some documents may already be
        // indexed. The failure message is logged, not thrown.
        if (response.hasFailures()) {
            logger.error("【RAG】es bulk insert into " + index + " failed: " + response.buildFailureMessage());
            return false;
        }
        return true;
    }

    /**
     * Deletes the documents matching the query; returns how many were deleted.
     */
    public long deleteByQuery(RestHighLevelClient client, String index, String type, QueryBuilder query) throws IOException {
        DeleteByQueryRequest request = new DeleteByQueryRequest(index);
        request.setQuery(query);
        // setRefresh makes the deletions visible to searches once the call returns.
        request.setRefresh(true);
        // Version conflicts are counted and skipped instead of aborting, so documents changed
        // concurrently may survive and are not included in the returned count.
        request.setConflicts("proceed");
        BulkByScrollResponse response = client.deleteByQuery(request, RequestOptions.DEFAULT);
        // The type is used only in this log line.
        logger.info("【RAG】es delete by query on " + index + " (" + type + "): " + response.getDeleted());
        return response.getDeleted();
    }
}
