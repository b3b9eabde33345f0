/*
 * Stores, searches and deletes knowledge-base text chunks in one Elasticsearch index per account
 * and tenant. Every public method first calls getIndex, which builds the index name from the
 * current RequestContext, so each call only touches the caller's own index. initRepoIndex creates
 * that index with the mapping from buildMappingJson only when it is missing, so it has to run
 * before the first batchSave for that mapping to apply. batchSave turns each chunk into a JSON
 * document through bildIndexDataToXContent. qurey and deleteByQuery select documents by the
 * repoId, fileId, chunkId and content keys defined below, and failures are rethrown as
 * KDBizException with GaiErrorCode.REPO_FT_ERR.
 */
package kd.ai.gai.core.rag.service.impl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.code.GaiExceptionUtil;
import kd.ai.gai.core.domain.dto.repo.RepoFulltextData;
import kd.ai.gai.core.domain.dto.repo.RepoFulltextDeleteParam;
import kd.ai.gai.core.domain.dto.repo.RepoFulltextIndex;
import kd.ai.gai.core.domain.dto.repo.RepoQueryParam;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.enuz.es.ESDataType;
import kd.ai.gai.core.enuz.es.ESFilterType;
import kd.ai.gai.core.enuz.es.ESIndexType;
import kd.ai.gai.core.enuz.es.ESTokenizerType;
import kd.ai.gai.core.rag.service.IRepoFulltextService;
import kd.ai.gai.core.service.es.ESClientFactory;
import kd.ai.gai.core.service.es.ESFilterEntity;
import kd.ai.gai.core.service.es.ESQueryParam;
import kd.ai.gai.core.service.es.ESService;
import kd.ai.gai.core.util.GaiBeanUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;

public class RepoFulltextES68ServiceImpl implements IRepoFulltextService {
    final static Log log = LogFactory.getLog(ESService.class);
    /**
     * Mapping type name passed to createIndex, buildMappingIndex and deleteByQuery, so the index
     * is created, mapped and filtered under one type.
     */
    final static String indexType = ESIndexType.DOC.toString();

    /**
     * 识别是否可用
     */
    @Override
    public boolean checkAlive() throws IOException {
        // Only checks that the current tenant's index exists; an existing but empty index still
        // reports true.
        String repoIndex = getIndex();
        log.info("repo check fullText build index :{}", repoIndex);
        ESService es = ESService.getInstance();
        boolean indexExist = es.isIndexExist(ESClientFactory.getEsClient(), repoIndex);
        log.info("repo check fullText index exist:{}", indexExist);
        return indexExist;
    }

    /**
     * 基于当前账套（租户）构建全文索引
     */
    @Override
    public void initRepoIndex() {
        try {
            String repoIndex = getIndex();
            log.info("repo init fullText build index :{}", repoIndex);
            ESService es = ESService.getInstance();
            // Existence check and creation are separate calls, so a second concurrent caller can
            // still reach createIndex and fail there, which the catch below turns into a
            // KDBizException.
            boolean indexExist = es.isIndexExist(ESClientFactory.getEsClient(), repoIndex);
            log.info("repo init fullText index exist:{}", indexExist);
            //索引不存在则创建
            if (!indexExist) {
                String indexMappingJson = buildMappingJson();
                log.info("repo init fullText build mapping :{}", indexMappingJson);
                es.createIndex(ESClientFactory.getEsClient(), repoIndex, indexType, indexMappingJson);
                log.info("repo init fullText create index:{},indexType:{} end ", repoIndex, indexType);
            } else {
                log.info("repo init fullText index is exist,no init");
            }
        } catch (Exception e) {
            // Any failure, whether from the existence check, mapping build or creation, is logged
            // and rethrown as a business exception carrying the original message.
            log.error("repo init fullText index:[], init error", getIndex(), e);
            throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.REPO_FT_ERR, e.getMessage()));
        }
    }

    private final static String repoIdKey = "repoId";
    private final static String fileIdKey = "fileId";
    private final static String chunkIdKey = "chunkId";
    private final static String contentKey = "content";
    /**
     * Only these four stored fields come back from a search; contentType, title and desc are
     * mapped but never returned.
     */
    private final static String[] fulltextReturnFields = {repoIdKey, fileIdKey, chunkIdKey, contentKey};

    /**
     * 根据知识库ids 和query  进行 关键词查询
     */
    @Override
    public List<RepoFulltextData> qurey(RepoQueryParam param) throws IOException {
        ESService es = ESService.getInstance();

        String repoIndex = getIndex();

        //  创建es查询filters
        List<ESFilterEntity> filters = new ArrayList<>(2);
        // The two filters narrow the search: TERMS keeps only documents whose repoId is one of the
        // given ids, and MATCH runs the analyzed keyword search on content.
        filters.add(new ESFilterEntity(repoIdKey, param.getRepoIds(), ESFilterType.TERMS));
        filters.add(new ESFilterEntity(contentKey, param.getQuery(), ESFilterType.MATCH));
        //创建es查询参数
        ESQueryParam queryParam = new ESQueryParam(repoIndex, filters, fulltextReturnFields, param.getTopK());
        //  创建es请求
        SearchRequest request = es.buildSearchRequest(queryParam);
        // 忽略不存在或不可用的索引
        request.indicesOptions(IndicesOptions.LENIENT_EXPAND_OPEN);
        SearchHits searchHits = es.search(ESClientFactory.getEsClient(), request);
        // topK only sets the starting capacity, and a negative topK makes this constructor throw
        // IllegalArgumentException.
        List<RepoFulltextData> rfts = new ArrayList<>(param.getTopK());
        for (SearchHit hit : searchHits) {
            float score = hit.getScore();
            Map<String, Object> source = hit.getSourceAsMap();
            // Each id is read through String.valueOf, so a stored Integer 5 becomes "5" and then
            // 5L, and a missing id becomes 0. A non-numeric value would throw
            // NumberFormatException.
            RepoFulltextData repoFulltextData = new RepoFulltextData(
                    Long.parseLong(String.valueOf(source.get(repoIdKey) != null ? source.get(repoIdKey) : 0)),
                    Long.parseLong(String.valueOf(source.get(fileIdKey) != null ? source.get(fileIdKey) : 0)),
                    Long.parseLong(String.valueOf(source.get(chunkIdKey) != null ? source.get(chunkIdKey) : 0)),
                    (String) source.get(contentKey), score
            );
            rfts.add(repoFulltextData);
        }
        return rfts;
    }

    /**
     * 删除ES索引
     */
    @Override
    public void delRepoIndex() throws IOException {
        String index = getIndex();
        log.info("repo del fullText index :{}", index);
        ESService es = ESService.getInstance();
        es.deleteIndex(ESClientFactory.getEsClient(), index);
        log.info("repo del fullText index end");
    }

    /**
     * 将源数据批量、插入到ES
     */
    @Override
    public boolean batchSave(List<RepoFulltextData> ftds) {
        try {
            // Null or empty input returns true without contacting Elasticsearch.
            if (ftds == null || ftds.isEmpty()) {
                log.warn("\u3010RAG\u3011\u77e5\u8bc6\u5e93\uff0cES \u6279\u91cf\u4f20\u5165\u7684\u6570\u636e\u4e3a\u7a7a\uff0c\u4e0d\u5199\u5165\u6570\u636e");
                return true;
            }
            // Logs the count and only the first record as JSON, which keeps large batches out of
            // the log.
            log.info("\u3010RAG\u3011\u77e5\u8bc6\u5e93\uff0cES\u63d2\u5165{}\u6761\uff0c\u7b2c\u4e00\u6761\u662f{}", ftds.size(), JsonUtil.toJson(ftds.get(0)));
            String index = getIndex();
            List<XContentBuilder> xcbs = new ArrayList<>(ftds.size());
            // All documents are converted before any insert, so a null element aborts the whole
            // batch before anything is written.
            for (RepoFulltextData ftd : ftds) {
                xcbs.add(bildIndexDataToXContent(ftd));
            }
            ESService es = ESService.getInstance();
            // The result is whatever batchInsertDoc reports. Any Throwable, including errors while
            // building a document, is wrapped below as a KDBizException.
            return es.batchInsertDoc(ESClientFactory.getEsClient(), index, xcbs);
        } catch (Throwable r) {
            log.error("\u3010RAG\u3011\u77e5\u8bc6\u5e93\uff0c\u65b0\u589e\u7d22\u5f15\u6570\u636e\u5f02\u5e38\uff1a{}", r.getMessage(), r);
            throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.REPO_FT_ERR, r.getMessage()));
        }
    }

    /**
     * repoId     知识库
     * chunkIds   切片ids； 不为null时追加
     * fileIds    知识库下的对应 文档； 不为null时追加
     *
     * @return 删除了多少条数据
     */
    @Override
    public long deleteByQuery(RepoFulltextDeleteParam deleteParam) {
        try {
            // repoId is mandatory so a delete can never cover other knowledge bases. The
            // KDBizException thrown here is caught by the catch below and wrapped again.
            if (deleteParam.getRepoId() == null) {
                log.error("\u3010RAG\u3011repo deleteByQuery repid is not null");
                throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.REPO_FT_ERR, ResManager.loadKDString("\u77e5\u8bc6\u5e93\u5220\u9664\u5168\u6587\u672c\u6570\u636e\uff0c\u77e5\u8bc6\u5e93ID\u4e3a null", "RepoFulltextES68ServiceImpl_0", "ai-gai-core", new Object[0])));
            }
            BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
            // The filter clauses are ANDed without scoring. With only repoId set, every document
            // of that knowledge base is deleted.
            boolQueryBuilder.filter(QueryBuilders.termQuery(repoIdKey, deleteParam.getRepoId()));
            Object[] fileIds = deleteParam.getFileIds();
            // fileIds and chunkIds each narrow the delete further only when non-null. With both
            // set, a document must match the repo, one of the files and one of the chunks.
            if (fileIds != null) {
                boolQueryBuilder.filter(QueryBuilders.termsQuery(fileIdKey, fileIds));
            }
            Object[] chunkIds = deleteParam.getChunkIds();
            if (chunkIds != null) {
                boolQueryBuilder.filter(QueryBuilders.termsQuery(chunkIdKey, chunkIds));
            }
            ESService es = ESService.getInstance();
            // Returns the number of documents the delete-by-query call reports as removed.
            long delCount = es.deleteByQuery(ESClientFactory.getEsClient(), getIndex(), indexType, boolQueryBuilder);
            log.info("\u3010RAG\u3011repo deleteByQuery deleted=" + delCount);
            return delCount;
        } catch (Exception e) {
            log.error("\u3010RAG\u3011\u77e5\u8bc6\u5e93\uff0c\u5220\u9664\u67e5\u8be2\u6307\u5b9a\u6570\u636e\u5f02\u5e38\uff1a{}", e.getMessage(), e);
            throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.REPO_FT_ERR, e.getMessage()));
        }
    }

    /**
     * @return 全文检索的索引
     */
    @Override
    public String getIndex() {

        // 获取当前账套ID和租户ID
        String userId = RequestContext.get().getAccountId();
        String loginKey = RequestContext.get().getTenantId();

        // The tenant id is sanitized so that only letters, digits and single underscores remain,
        // for example "ab-c..d" becomes "ab_c__d" and then "ab_c_d". The account id is inserted as
        // is.
        String safeKey = loginKey.replaceAll("[^a-zA-Z0-9_]", "_").replaceAll("_+", "_");
        String indexName = String.format("%s_repo_%s_%s_data", "gaisearch", safeKey, userId);
        // Lowercased because the tenant id may contain capitals, e.g. tenant "Ab-C" with account
        // "123" gives "gaisearch_repo_ab_c_123_data".
        return indexName.toLowerCase();
    }

    /**
     * 构建mapping 索引数据用mapping
     */
    private String buildMappingJson() {
        log.info("\u3010RAG\u3011\u77e5\u8bc6\u5e93\u6784\u5efa\u5168\u6587\u7d22\u5f15Mapping \u5f00\u59cb");
        // The seven entries fix the stored field set. The three id keys are LONG, and the other
        // four are STRING analyzed with the IKMAXWORD tokenizer.
        RepoFulltextIndex[] repoFulltextIndices = new RepoFulltextIndex[7];// 属性
        repoFulltextIndices[0] = new RepoFulltextIndex(repoIdKey, ESDataType.LONG, ESTokenizerType.IKMAXWORD);
        repoFulltextIndices[1] = new RepoFulltextIndex(fileIdKey, ESDataType.LONG, ESTokenizerType.IKMAXWORD);
        repoFulltextIndices[2] = new RepoFulltextIndex(chunkIdKey, ESDataType.LONG, ESTokenizerType.IKMAXWORD);
        repoFulltextIndices[3] = new RepoFulltextIndex(contentKey, ESDataType.STRING, ESTokenizerType.IKMAXWORD);
        // These three extra fields are mapped so bean properties with the same names are indexed
        // consistently, even though no query here filters or returns them.
        repoFulltextIndices[4] = new RepoFulltextIndex("contentType", ESDataType.STRING, ESTokenizerType.IKMAXWORD);
        repoFulltextIndices[5] = new RepoFulltextIndex("title", ESDataType.STRING, ESTokenizerType.IKMAXWORD);
        repoFulltextIndices[6] = new RepoFulltextIndex("desc", ESDataType.STRING, ESTokenizerType.IKMAXWORD);
        ESService es = ESService.getInstance();

        String mappingIndex = es.buildMappingIndex(indexType, repoFulltextIndices);
        log.info("\u3010RAG\u3011\u77e5\u8bc6\u5e93\u6784\u5efa\u5168\u6587\u7d22\u5f15Mapping \u5b8c\u6210\uff0c\u4fe1\u606f\uff1a{}", mappingIndex);
        return mappingIndex;
    }

    /**
     * 构建可以写入的 Xcontent 数据
     */
    private XContentBuilder bildIndexDataToXContent(RepoFulltextData data) throws Throwable {
        if (data == null) {
            throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.REPO_FT_ERR, ResManager.loadKDString("\u6570\u636e\u4e3a\u7a7a", "RepoFulltextES68ServiceImpl_1", "ai-gai-core", new Object[0])));
        }
        // The bean is flattened into a key/value map. The search and delete code looks up repoId,
        // fileId, chunkId and content, so documents are only found if the map yields those keys.
        Map<String, Object> element = GaiBeanUtils.processElement(data);
        XContentBuilder xContentBuilder = XContentFactory.jsonBuilder().startObject();
        Set<Map.Entry<String, Object>> entries = element.entrySet();
        Iterator<Map.Entry<String, Object>> it = entries.iterator();
        Map.Entry<String, Object> next;
        while (it.hasNext()) {
            next = it.next();
            // Each map entry becomes one top-level JSON field, in the map's iteration order, with
            // no nested objects added here.
            xContentBuilder.field(next.getKey(), next.getValue());
        }
        // Closes the object opened by startObject, which the batch insert needs as a complete
        // document.
        return xContentBuilder.endObject();
    }


}
