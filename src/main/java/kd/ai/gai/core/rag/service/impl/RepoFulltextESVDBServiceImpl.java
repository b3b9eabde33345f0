/*
 * Stores and searches knowledge-repository text chunks in one vector-database collection per
 * tenant and account, queried here by full-text match. getIndex derives the collection name from
 * the request context, and every operation calls it, so all reads and writes in one request hit
 * the same collection. initRepoIndex creates that collection from buildIndexMeta when it is
 * absent, batchSave inserts rows positionally against the same schema, qurey filters by repository
 * ids plus a text match and maps the returned columns into RepoFulltextData, and deleteByQuery
 * removes rows by repository with optional file or chunk narrowing. Most failures are logged and
 * rethrown as KDBizException carrying a repository error code.
 */
package kd.ai.gai.core.rag.service.impl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.code.GaiExceptionUtil;
import kd.ai.gai.core.domain.dto.repo.RepoFulltextData;
import kd.ai.gai.core.domain.dto.repo.RepoFulltextDeleteParam;
import kd.ai.gai.core.domain.dto.repo.RepoQueryParam;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.rag.service.IRepoFulltextService;
import kd.ai.vdb.Filter;
import kd.ai.vdb.QueryParameters;
import kd.ai.vdb.VDBClient;
import kd.ai.vdb.VDBManager;
import kd.ai.vdb.objects.CollectionData;
import kd.ai.vdb.objects.CollectionMeta;
import kd.ai.vdb.objects.DataType;
import kd.ai.vdb.objects.FieldMeta;
import kd.ai.vdb.objects.IdFieldMeta;
import kd.ai.vdb.objects.TokenizeType;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;

/**
 * 全文检索底层服务处理类-ES
 *
 */
public class RepoFulltextESVDBServiceImpl implements IRepoFulltextService {

    static final Log log = LogFactory.getLog(RepoFulltextESVDBServiceImpl.class);
    /**
     * Column names shared by the schema, the query and delete filters, and the returned-field
     * list; renaming one here changes all of them together.
     */
    static final String repoIdKey = "repoId";
    static final String fileIdKey = "fileId";
    static final String chunkIdKey = "chunkId";
    static final String contentKey = "content";
    /**
     * contentType, title and desc are written by batchSave but are absent from
     * fulltextReturnFields, so qurey never reads them back.
     */
    static final String contentType = "contentType";
    static final String title = "title";
    static final String desc = "desc";

    /**
     * Only reports whether the collection for the current tenant and account exists; unlike
     * initRepoIndex it never creates it, and client IOExceptions propagate unwrapped.
     */
    @Override
    public boolean checkAlive() throws IOException {
        String index = getIndex();
        log.info("【RAG】 repo check fullText VDB build index :{}", index);
        VDBClient vdbClient = VDBManager.getDefaultClient();

        boolean indexExist = vdbClient.existsCollection(index);
        log.info("【RAG】 repo check fullText VDB index exist:{}", indexExist);
        return indexExist;
    }

    /**
     * Safe to call repeatedly: the existence check means a second call leaves an existing
     * collection and its schema untouched, and only a missing one is created.
     */
    @Override
    public void initRepoIndex() {
        VDBClient vdbClient = VDBManager.getDefaultClient();
        try {
            String index = getIndex();
            log.info("【RAG】 repo init fullText VDB build index :{}", index);
            boolean indexExist = vdbClient.existsCollection(index);
            log.info("【RAG】 repo init fullText VDB index exist:{}", indexExist);
            if (!indexExist) {
                //创建索引
                CollectionMeta indexMeta = buildIndexMeta(index);
                log.info("【RAG】 repo init fullText VDB");
                vdbClient.createCollection(indexMeta);
                log.info("【RAG】 repo init fullText VDB create index:{},index meta:{} end ", index, JsonUtil.toJson(indexMeta));
            } else {
                log.info("【RAG】 repo init fullText VDB index is exist,no init");
            }
        } catch (Exception e) {
            log.error("【RAG】 repo init fullText VDB index:[{}], init error", getIndex(), e);
            throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.REPO_FT_ERR, e.getMessage()));
        }
    }

    @Override
    public List<RepoFulltextData> qurey(RepoQueryParam param) throws IOException {
        String indexName = getIndex();
        VDBClient vdbClient = VDBManager.getDefaultClient();
        // The requested columns are limited to fulltextReturnFields and the row count to topK,
        // which is why only four data columns are read in the loop below.
        QueryParameters params = new QueryParameters(indexName, param.getTopK(), fulltextReturnFields);

        List<Long> repoIds = param.getRepoIds();
        // A null or empty repository list is rejected before any query, so a search can never run
        // across every repository stored in the collection.
        if (null == repoIds || repoIds.isEmpty()) {
            log.error("【RAG】 repo query fullText VDB index:{},  repo id is null", getIndex());
            throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.REPO_SEARCH_ERR, "repo id is null"));
        }

        // 1. 过滤指定资料库
        Filter filterQuery = Filter.in(repoIdKey, repoIds.toArray());
        // 全文搜索的过滤器
        Filter fullTextFilter = Filter.textMatch(contentKey, param.getQuery(),
                TokenizeType.DEFAULT, true, 1.0f);
        // Both conditions are combined with and: a row must belong to one of the given
        // repositories and also match the query text in its content column.
        Filter filter = Filter.and1(new Filter[]{filterQuery, fullTextFilter});
        params.setFilter(filter);
        //获取返回结果
        CollectionData collectionData = vdbClient.query(params);
        log.info("【RAG】 repo query fullText VDB index:{},  data list:{}", getIndex(), JsonUtil.toJson(collectionData));

        // topK only sizes the list initially; the list holds as many rows as the database
        // returned.
        List<RepoFulltextData> rfts = new ArrayList<>(param.getTopK());
        for (int i = 0; i < collectionData.size(); i++) {
            String innerId = (String) collectionData.getId(i);
            RepoFulltextData rft = new RepoFulltextData();
            try {
                // Defaults to 1.0 when there is no score column. A declared score field is
                // preferred over a raw _score column, and a non-numeric value also keeps 1.0; for
                // example, a row whose meta has neither column scores 1.0.
                float esScore = 1.0f;
                Object scoreObj = null;
                if (collectionData.getMeta().getScoreField() != null) {
                    // 从元数据中获取分数字段值
                    scoreObj = collectionData.getValue(i, collectionData.getMeta().getScoreField().getName());
                } else if (collectionData.getMeta().contains("_score")) {
                    // 直接从 ES 原始字段获取分数
                    scoreObj = collectionData.getValue(i, "_score");
                }
                if (scoreObj instanceof Number) {
                    esScore = ((Number) scoreObj).floatValue();
                }
                // Reached only when the score lookup did not throw; on an exception the score
                // setter is skipped and the failure is logged only at debug level.
                rft.setScore(esScore);
            } catch (Exception e) {
                log.debug("【RAG】 Unable to get esScore for row {}: {}", i, e.getMessage());
            }

            // Each column is read in its own try block, so a failing or missing column leaves just
            // that field unset and the row is still kept.
            try {
                if (collectionData.getMeta().contains(repoIdKey)) {
                    Object repoId = collectionData.getValue(i, repoIdKey);
                    if (repoId instanceof Number) {
                        rft.setRepoId(((Number) repoId).longValue());
                    }
                }
            } catch (Exception e) {
                log.debug("【RAG】 Unable to get repo id for row {}: {}", i, e.getMessage());
            }

            try {
                if (collectionData.getMeta().contains(fileIdKey)) {
                    Object fileId = collectionData.getValue(i, fileIdKey);
                    // Numeric values of any Number subtype are narrowed with longValue; values of
                    // another type leave the field unset.
                    if (fileId instanceof Number) {
                        rft.setFileId(((Number) fileId).longValue());
                    }
                }
            } catch (Exception e) {
                log.debug("【RAG】 Unable to get file id for row {}: {}", i, e.getMessage());
            }

            try {
                if (collectionData.getMeta().contains(chunkIdKey)) {
                    Object chunkId = collectionData.getValue(i, chunkIdKey);
                    if (chunkId instanceof Number) {
                        rft.setChunkId(((Number) chunkId).longValue());
                    }
                }
            } catch (Exception e) {
                log.debug("【RAG】 Unable to get chunk id for row {}: {}", i, e.getMessage());
            }

            try {
                if (collectionData.getMeta().contains(contentKey)) {
                    Object content = collectionData.getValue(i, contentKey);
                    // Content is copied only when the stored value is a String.
                    if (content instanceof String) {
                        rft.setContent((String) content);
                    }
                }
            } catch (Exception e) {
                log.debug("【RAG】 Unable to get content for row {}: {}", i, e.getMessage());
            }

            // Every returned row is added, even when all of its field reads failed, so the result
            // size always equals the database row count.
            rfts.add(rft);
        }

        return rfts;

    }

    /**
     * Drops the whole collection for the current tenant and account, removing every repository's
     * rows at once; when the collection is absent nothing is dropped.
     */
    @Override
    public void delRepoIndex() throws IOException {
        String index = getIndex();
        log.info("【RAG】 repo del fullText index :{}", index);
        VDBClient vdbClient = VDBManager.getDefaultClient();
        boolean indexExist = vdbClient.existsCollection(index);
        if (indexExist) {
            log.info("【RAG】 repo del fullText drop  :{}", index);
            vdbClient.dropCollection(index);
            log.info("【RAG】 repo del fullText index end");
        }
        log.info("【RAG】 repo del fullText index end");

    }

    @Override
    public boolean batchSave(List<RepoFulltextData> ftds) {
        try {
            // A null or empty list returns true without contacting the database or generating ids.
            if (null == ftds || ftds.isEmpty()) {
                log.warn("【RAG】repo batchSave params is null,not save");
                return true;
            }
            log.info("【RAG】repo batchSave size: {} ，first data:{}", ftds.size(), JsonUtil.toJson(ftds.get(0)));
            String indexName = getIndex();
            VDBClient vdbClient = VDBManager.getDefaultClient();
            //生成id
            long[] ids = ORM.create().genLongIds("gai_repo_info", ftds.size());

            //初始化数据
            CollectionMeta indexMeta = buildIndexMeta(indexName);
            // The rows are built from the same meta used at creation, so appended values line up
            // with the collection's columns.
            CollectionData collectionData = new CollectionData(indexMeta, ftds.size());
            for (int i = 0; i < ftds.size(); i++) {
                RepoFulltextData ftd = ftds.get(i);
                // One id per row comes from the ORM sequence keyed gai_repo_info and is stored as
                // a string in the id column.
                long id = ids[i];
                String title = ftd.getTitle();
                String desc = ftd.getDesc();
                // A null or empty title or desc is normalised to an empty string; contentType gets
                // no such default.
                if (StringUtils.isEmpty(title)) {
                    title = "";
                }
                if (StringUtils.isEmpty(desc)) {
                    desc = "";
                }
                // Values are positional and must follow buildIndexMeta's field order: id, repoId,
                // fileId, chunkId, content, contentType, title, desc. Adding or reordering a
                // schema field needs the same change here.
                collectionData.append(
                        String.valueOf(id),
                        ftd.getRepoId(), ftd.getFileId(), ftd.getChunkId(),
                        ftd.getContent(), ftd.getContentType(),
                        title,
                        desc
                );
            }
            //插入数据
            vdbClient.insert(collectionData);
            // Failures are thrown rather than returned, so this method never returns false.
            return true;
        } catch (Throwable throwable) {
            log.error("【RAG】repo batchSave error：{}", throwable.getMessage(), throwable);
            throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.REPO_FT_ERR, throwable.getMessage()));
        }
    }

    @Override
    public long deleteByQuery(RepoFulltextDeleteParam deleteParam) {
        try {
            if (null == deleteParam) {
                log.error("【RAG】repo deleteByQuery deleteParam is not null");
                throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.REPO_FT_ERR, "repo delete deleteParam is null"));
            }
            Long repoId = deleteParam.getRepoId();
            if (null == repoId) {
                log.error("【RAG】repo deleteByQuery repId is not null");
                throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.REPO_FT_ERR, "repo delete data repId is null"));
            }
            Object[] fileIds = deleteParam.getFileIds();
            Object[] chunkIds = deleteParam.getChunkIds();

            // The list holds at most three conditions: the mandatory repository one and up to two
            // optional id lists.
            List<Filter> filters = new ArrayList<>(3);
            filters.add(Filter.equal(repoIdKey, repoId, 1.0f));
            if (null != fileIds) {
                filters.add(Filter.in1(fileIdKey, fileIds));
            }
            if (null != chunkIds) {
                filters.add(Filter.in1(chunkIdKey, chunkIds));
            }

            Filter filter = Filter.and1(filters.toArray(new Filter[filters.size()]));
            VDBClient vdbClient = VDBManager.getDefaultClient();
            // Returns the count reported by the database client for the rows removed from the
            // current collection.
            long delCount = vdbClient.delete(getIndex(), filter);
            log.info("【RAG】repo deleteByQuery deleted=" + delCount);
            return delCount;
        } catch (Exception e) {
            // The KDBizException thrown for a null parameter above is also caught here and wrapped
            // again with the same error code.
            log.error("【RAG】repo deleteByQuery error：{}", e.getMessage(), e);
            throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.REPO_FT_ERR, e.getMessage()));
        }
    }

    @Override
    public String getIndex() {
        String accountId = RequestContext.get().getAccountId();
        String tenantId = RequestContext.get().getTenantId();
        if (StringUtils.isEmpty(tenantId)) {
            throw new RuntimeException("tenantId is not null.");
        }
        String tenantCode = tenantId
                .replaceAll("[^a-zA-Z0-9_]", "_")
                .replaceAll("_+", "_")
                .toLowerCase();
        //索引名称为全小写
        return String.format("%s_repo_vdb_%s_%s_data", "gaisearch", tenantCode, accountId).toLowerCase();
    }


    /**
     * Columns requested by qurey.
     */
    final static String[] fulltextReturnFields = {
            repoIdKey, fileIdKey, chunkIdKey, contentKey
    };

    /**
     * The id field comes first and the order of the fields added here defines the positional order
     * batchSave appends in. The three id columns are INT64 so they can be used in the in and equal
     * filters, and content uses the same DEFAULT tokenizer that qurey's text match specifies.
     */
    private CollectionMeta buildIndexMeta(String indexName) {
        CollectionMeta collection = new CollectionMeta();
        collection.setName(indexName);
        // column: id (primary key)
        collection.addField(new IdFieldMeta());
        // column: repoId (int64, for filter expression)
        collection.addField(FieldMeta.of(repoIdKey, DataType.INT64));
        // column: fileId (int64)
        collection.addField(FieldMeta.of(fileIdKey, DataType.INT64));
        // column: chunkId (int64)
        collection.addField(FieldMeta.of(chunkIdKey, DataType.INT64));
        // column: content (text)
        collection.addField(FieldMeta.text(contentKey, TokenizeType.DEFAULT));
        // column: content type (text)
        collection.addField(FieldMeta.text(contentType, TokenizeType.DEFAULT));
        // column: title (text)
        collection.addField(FieldMeta.text(title, TokenizeType.DEFAULT));
        // column: desc (text)
        collection.addField(FieldMeta.text(desc, TokenizeType.DEFAULT));


        return collection;
    }
}
