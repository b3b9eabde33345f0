/*
 * Validates rows of structured knowledge-base data and writes them into keyword (full-text) and
 * vector indexes, deletes them from both, and reads rows back. batchAddKnowledge checks the header
 * and rows on the caller's thread and increases the repo's data count. It then hands the work to a
 * shared pool, where full-text indexing runs first and the ids it fails are left out of the vector
 * step. Results for each row are reported through the status service's dataStatusCallBack rather
 * than returned, so a caller only sees exceptions thrown before the task is queued.
 * batchModKnowledge deletes and then re-adds the same ids, running the data checks before the
 * delete. queryRepoData reads through GaiStructRepoHelper, or through a microservice callback
 * described in the schema's JSON for external repos.
 */
package kd.ai.gai.core.search.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ai.gai.core.Constant;
import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.code.GaiExceptionUtil;
import kd.ai.gai.core.engine.handler.StructuredEmbeddingHandler;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.repo.helper.GaiStructRepoHelper;
import kd.ai.gai.core.search.IKnowledgeDataService;
import kd.ai.gai.core.search.IKnowledgeRepoService;
import kd.ai.gai.core.search.IKnowledgeStatusService;
import kd.ai.gai.core.search.dto.EmbContent;
import kd.ai.gai.core.search.dto.EmbTaskDTO;
import kd.ai.gai.core.search.dto.RepoSchemaDTO;
import kd.ai.gai.core.search.enums.KnoDataStatus;
import kd.ai.gai.core.search.helper.KnowledgeRepoServiceHelper;
import kd.ai.gai.core.search.helper.StructuredRepoServiceHelper;
import kd.ai.gai.core.search.index.param.keyword.KeywordData;
import kd.ai.gai.core.search.index.param.keyword.KeywordDataAddParam;
import kd.ai.gai.core.search.index.param.keyword.KeywordDataDelParam;
import kd.ai.gai.core.search.index.param.vector.VectorDataDelParam;
import kd.ai.gai.core.search.index.schema.KeywordIndexSchema;
import kd.ai.gai.core.search.index.schema.VectorCollectionSchema;
import kd.ai.gai.core.search.index.service.KeywordService;
import kd.ai.gai.core.search.index.service.VectorService;
import kd.ai.gai.core.search.param.knoData.DelKnoDataParam;
import kd.ai.gai.core.search.param.knoData.KnoDataStatusParam;
import kd.ai.gai.core.search.param.knoData.SaveKnoDataParam;
import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextThreadBinder;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no per-call state: each public call works from its parameter and the schema it loads, and
 * only THREAD_POOL is shared.
 */
public class KnowledgeDataService implements IKnowledgeDataService {

    private final static Logger log = LoggerFactory.getLogger(KnowledgeDataService.class);

    /**
     * A fixed pool of 10 threads shared by every instance. Its name carries the time the class was
     * loaded, so it stays the same for as long as the class is loaded.
     */
    private final static ThreadPool THREAD_POOL = ThreadPools.newFixedThreadPool("gai-repo-schema-" + LocalDateTime.now(), 10);

    @Override
    public void batchAddKnowledge(SaveKnoDataParam param) {
        log.info(Constant.RepoSchema.getLogPrefix() + "开始批量新增知识库数据,param:[{}]", param);
        List<String> paramFieldKeys = param.getFieldKeys();
        // The id column is mandatory because its index is used to read each row's id for the
        // duplicate check, the index records and every status callback.
        int dataIdIndex = paramFieldKeys.indexOf("id");
        if (dataIdIndex == -1) {
            log.error(Constant.RepoSchema.getLogPrefix() + "字段中必须要有id字段,param:[{}]", param);
            throw new KDBizException(ResManager.loadKDString("字段中必须要有id字段", "KnowledgeDataService_0",
                    "ai-gai-core"));
        }
        Object[][] data = param.getData();
        // An empty batch, or one whose first row is empty, does nothing. The id check above runs
        // first, so a header without id fails even when there is no data.
        if (ArrayUtils.isEmpty(data) || ArrayUtils.isEmpty(data[0])) {
            return;
        }
        // Only the first row's width is compared with the header, so every row is expected to have
        // that same length.
        if (data[0].length != paramFieldKeys.size()) {
            log.error(Constant.RepoSchema.getLogPrefix() + "字段数量和数据字段数量需一致,param:[{}]", param);
            throw new KDBizException(ResManager.loadKDString("字段数量和数据字段数量需一致", "KnowledgeDataService_1",
                    "ai-gai-core"));
        }
        // Ids are compared as strings through toString, so Long 5 and String "5" count as
        // duplicates. A null id throws NullPointerException here.
        Set<String> dataIdSet = Sets.newHashSetWithExpectedSize(data.length);
        for (Object[] dataArr : data) {
            String dataId = dataArr[dataIdIndex].toString();
            if (!dataIdSet.add(dataId)) {
                log.error(Constant.RepoSchema.getLogPrefix() + "数据ID重复,dataId:[{}],param:[{}]", dataId, param);
                throw new KDBizException(ResManager.loadKDString("数据ID重复", "KnowledgeDataService_2",
                        "ai-gai-core"));
            }
        }

        String schemaNumber = param.getSchemaNumber();
        // Throws if the schema number is unknown, before any data count or index is touched.
        RepoSchemaDTO schema = safeGetSchema(schemaNumber);
        List<RepoSchemaDTO.SchemaField> fields = schema.getFields();

        log.info(Constant.RepoSchema.getLogPrefix() + "数据ID校验通过,repoID:[{}],dataIdSetSize:[{}],dataIdSet:[{}]",
                schema.getRepoId(), dataIdSet.size(), dataIdSet);
        // Collectors.toMap throws IllegalStateException if the schema holds the same field key
        // twice.
        Map<String, String> fieldKeyNameMap = fields.stream()
                .collect(Collectors.toMap(RepoSchemaDTO.SchemaField::getFieldKey,
                        RepoSchemaDTO.SchemaField::getFieldName));
        Set<String> savedAllFieldKeys = fields.stream()
                .map(RepoSchemaDTO.SchemaField::getFieldKey).collect(Collectors.toSet());
        // id is a reserved column, not a schema field, so it is dropped before checking that every
        // other submitted key exists in the schema. Schema fields missing from the header are
        // allowed; the index steps log them and skip them.
        Set<String> paramFieldKeysSet = Sets.newHashSet(paramFieldKeys);
        paramFieldKeysSet.remove("id");
        if (!savedAllFieldKeys.containsAll(paramFieldKeysSet)) {
            log.error(Constant.RepoSchema.getLogPrefix() + "含有未知字段,param:[{}]", param);
            throw new KDBizException(ResManager.loadKDString("含有未知字段", "KnowledgeDataService_3",
                    "ai-gai-core"));
        }
        // Fields with vector indexing enabled. A field can be in both this set and indexFieldKeys,
        // and then each of its cells is both full-text indexed and embedded.
        Set<String> vectorFieldKeys = fields.stream()
                .filter(RepoSchemaDTO.SchemaField::getVectorIndexEnable)
                .map(RepoSchemaDTO.SchemaField::getFieldKey).collect(Collectors.toSet());
        Set<String> indexFieldKeys = fields.stream()
                .filter(RepoSchemaDTO.SchemaField::getFullIndexEnable)
                .map(RepoSchemaDTO.SchemaField::getFieldKey).collect(Collectors.toSet());

        IKnowledgeRepoService repoService = KnowledgeRepoServiceHelper.getRepoService();

        // The whole batch is counted as added before any indexing, on the caller's thread. Later
        // failures are reported through status callbacks, and nothing in this method lowers the
        // count again.
        repoService.increaseDataCount(schemaNumber, data.length, 0, 0);

        // Read here because the pool thread has its own request context. The task binds this id
        // there so that its logs carry the caller's trace id.
        String traceId = RequestContext.get().getTraceId();

        // From here on nothing is thrown to the caller. data, schema and the key sets are captured
        // by reference and read by the task after this method returns.
        THREAD_POOL.execute(() -> {
            try {
                log.info(Constant.RepoSchema.getLogPrefix() + "开始异步处理知识库数据,schema:[{}]", schema);
                // The trace id is bound only when the caller had one; otherwise the pool thread's
                // own context is left as it is.
                if (StringUtils.isNotEmpty(traceId)) {
                    RequestContext rc = RequestContext.get();
                    rc.setTraceId(traceId);
                    RequestContextThreadBinder.bind(rc);
                }
                // Collects the ids whose full-text step failed so that the vector step can skip
                // them. It stays empty when no field is full-text indexed.
                Set<Long> failedIndexDataId = Sets.newHashSetWithExpectedSize(data.length);
                // Full-text indexing runs before vectorizing because its failures decide which
                // rows get vectorized.
                if (CollectionUtils.isNotEmpty(indexFieldKeys)) {
                    Set<Long> tempFailedIndexDataId = processIndexData(data, dataIdIndex, fieldKeyNameMap,
                            schema, paramFieldKeys, indexFieldKeys, vectorFieldKeys);
                    failedIndexDataId.addAll(tempFailedIndexDataId);
                }
                if (CollectionUtils.isNotEmpty(vectorFieldKeys)) {
                    processVectorData(data, dataIdIndex, schema, paramFieldKeys, vectorFieldKeys, failedIndexDataId);
                }
            } catch (Exception e) {
                log.error(Constant.RepoSchema.getLogPrefix() + "异步处理知识库数据异常,param:[{}]", param, e);
                Set<Long> dataIds = Sets.newHashSetWithExpectedSize(data.length);
                for (Object[] dataArr : data) {
                    String dataId = dataArr[dataIdIndex].toString();
                    dataIds.add(Long.valueOf(dataId));
                }
                IKnowledgeStatusService statusService = KnowledgeRepoServiceHelper.getStatusService();
                KnoDataStatusParam statusParam = new KnoDataStatusParam();
                statusParam.setRepoId(schema.getRepoId());
                statusParam.setRepoNumber(schema.getRepoNumber());
                statusParam.setKnoDataIds(Lists.newArrayList(dataIds));
                statusParam.setStatus(KnoDataStatus.FAILED.getValue());
                statusParam.setBriefForFailure(ResManager.loadKDString("处理知识库数据异常",
                        "KnowledgeDataService_4", "ai-gai-core"));
                statusParam.setDetailedForFailure(e.getMessage());
                statusService.dataStatusCallBack(statusParam);
            }

        });
    }

    /**
     * Builds one EmbContent for each non-blank vector field of each row that is not in
     * failedIndexDataId, and submits them all as a single embedding task. A row with no non-blank
     * vector field is reported SUCCESS at once, because nothing will be embedded for it. No status
     * is sent here for rows that are embedded.
     */
    private static void processVectorData(Object[][] data, int dataIdIndex, RepoSchemaDTO schema,
                                          List<String> fieldKeys, Set<String> vectorFieldKeys,
                                          Set<Long> failedIndexDataId) {
        log.info(Constant.RepoSchema.getLogPrefix() + "开始异步处理知识库数据-向量,fieldKeys:[{}]", vectorFieldKeys);
        List<EmbContent> contents = Lists.newArrayListWithExpectedSize(vectorFieldKeys.size());
        for (Object[] dataArr : data) {
            String dataId = dataArr[dataIdIndex].toString();
            // processIndexData has already reported these rows FAILED, so they get no further
            // callback here.
            if (failedIndexDataId.contains(Long.valueOf(dataId))) {
                log.info(Constant.RepoSchema.getLogPrefix() + "数据全文索引失败,不再向量化处理,dataId:[{}]", dataId);
            } else {
                int notBlankFieldCount = 0;
                for (String vectorField : vectorFieldKeys) {
                    // fieldKeys is the submitted header, so this lookup finds the schema field's
                    // column in each row.
                    int dataIndex = fieldKeys.indexOf(vectorField);
                    // the field may be absent from the submitted field keys
                    if (dataIndex == -1) {
                        log.error(Constant.RepoSchema.getLogPrefix() + "异步处理知识库数据-向量,参数中没有该字段数据,fieldKey:[{}]", vectorField);
                        continue;
                    }

                    // A null cell throws NullPointerException, which the task's catch turns into a
                    // FAILED status for the whole batch.
                    String dataContent = dataArr[dataIndex].toString();
                    if (org.apache.commons.lang3.StringUtils.isNotBlank(dataContent)) {
                        // fieldName is set to the field key, not to the schema display name that
                        // the full-text records use.
                        EmbContent embContent = new EmbContent.EmbContentBuilder()
                                .dataId(dataId)
                                .fieldKey(vectorField)
                                .fieldName(vectorField)
                                .content(dataContent)
                                .build();
                        contents.add(embContent);
                        notBlankFieldCount++;
                    } else {
                        log.info(Constant.RepoSchema.getLogPrefix() + "数据对应的字段为空,repoId:[{}],dataId:[{}],field:[{}]", schema.getRepoId(), dataId, vectorField);
                    }
                }
                // A row whose vector cells are all blank (for example, 2 vector fields that both
                // hold "  ") is reported SUCCESS straight away.
                if (notBlankFieldCount == 0) {
                    KnoDataStatusParam statusParam = new KnoDataStatusParam();
                    statusParam.setRepoId(schema.getRepoId());
                    statusParam.setRepoNumber(schema.getRepoNumber());
                    statusParam.setKnoDataIds(Lists.newArrayList(new Object[]{dataId}));
                    statusParam.setStatus(KnoDataStatus.SUCCESS.getValue());
                    log.info(Constant.RepoSchema.getLogPrefix() + "异步处理知识库数据-向量,所有字段内容都为空,直接回调 param:[{}]", statusParam);
                    IKnowledgeStatusService statusService = KnowledgeRepoServiceHelper.getStatusService();
                    statusService.dataStatusCallBack(statusParam);
                }
            }
        }
        // All rows go into one task, using the model parsed from the schema's vector model. If
        // every row was skipped or blank, nothing is submitted.
        if (CollectionUtils.isNotEmpty(contents)) {
            EmbTaskDTO embTaskDTO = new EmbTaskDTO.EmbTaskDTOBuilder()
                    .repoId(schema.getRepoId())
                    .llm(LLM.parse(schema.getVectorModel()))
                    .contentList(contents)
                    .build();
            StructuredEmbeddingHandler.process(embTaskDTO);
        }
    }

    /**
     * Turns each non-blank full-text cell into a KeywordData and sends the records to the keyword
     * service in batches, returning the ids of rows in failed batches. A batch is cut only after a
     * whole row, so one row's fields always share a batch. A batch can therefore exceed
     * INDEX_BATCH_SIZE by up to one row's field count minus one.
     */
    private static Set<Long> processIndexData(Object[][] data,
                                              int dataIdIndex,
                                              Map<String, String> fieldKeyNameMap,
                                              RepoSchemaDTO schema,
                                              List<String> fieldKeys,
                                              Set<String> indexFieldKeys,
                                              Set<String> vectorFieldKeys) {
        log.info(Constant.RepoSchema.getLogPrefix() + "开始异步处理知识库数据-全文索引,indexFieldKeys:[{}]", indexFieldKeys);
        Set<Long> failedDataIds = Sets.newHashSetWithExpectedSize(data.length);
        List<KeywordData> keywordDataList = new ArrayList<>();
        // Counts the field cells still to visit, including cells skipped for a missing column, so
        // it reaches 0 exactly after the last row and forces the final partial batch out. Example:
        // 3 fields and 4 rows give 12, and the count is 0 after row 4.
        int totalCount = indexFieldKeys.size() * data.length;
        int remainCount = totalCount;
        for (Object[] dataArr : data) {
            String dataId = dataArr[dataIdIndex].toString();
            int notBlankFieldCount = 0;
            for (String fieldKey : indexFieldKeys) {
                String fieldName = fieldKeyNameMap.get(fieldKey);
                int dataIndex = fieldKeys.indexOf(fieldKey);
                if (dataIndex == -1) {
                    log.error(Constant.RepoSchema.getLogPrefix() + "异步处理知识库数据-全文索引,参数中没有该字段数据,fieldKey:[{}],fieldName:[{}]", fieldKey, fieldName);
                    remainCount--;
                    continue;
                }
                String dataContent = dataArr[dataIndex].toString();
                if (org.apache.commons.lang3.StringUtils.isNotBlank(dataContent)) {
                    notBlankFieldCount++;
                    // KeywordData takes the id as a Long, so a non-numeric id throws
                    // NumberFormatException and the task's catch marks the whole batch FAILED.
                    KeywordData keywordData = new KeywordData(Long.valueOf(dataId), fieldKey,
                            fieldName, dataContent);
                    keywordDataList.add(keywordData);
                }
                remainCount--;
            }
            // A row with no non-blank full-text cell is reported SUCCESS immediately and never
            // enters a batch. The vector step can still process it and report it again.
            if (notBlankFieldCount == 0) {
                KnoDataStatusParam statusParam = new KnoDataStatusParam();
                statusParam.setRepoId(schema.getRepoId());
                statusParam.setRepoNumber(schema.getRepoNumber());
                statusParam.setKnoDataIds(Lists.newArrayList(new Object[]{dataId}));
                statusParam.setStatus(KnoDataStatus.SUCCESS.getValue());
                log.info(Constant.RepoSchema.getLogPrefix() + "异步处理知识库数据-全文索引,所有字段内容都为空,直接回调 param:[{}]", statusParam);
                IKnowledgeStatusService statusService = KnowledgeRepoServiceHelper.getStatusService();
                statusService.dataStatusCallBack(statusParam);
            }
            // flush a full batch, or whatever is left once all fields are processed
            if (!keywordDataList.isEmpty() && (keywordDataList.size() >= Constant.RepoSchema.INDEX_BATCH_SIZE || remainCount <= 0)) {
                log.info(Constant.RepoSchema.getLogPrefix() + "异步处理知识库数据-全文索引,批次处理 [{}/{}]", totalCount - remainCount, totalCount);
                // Ids are taken from the batch's records as a set, so a row that added several
                // fields appears only once in the callback.
                Set<Long> dataIds = keywordDataList.stream().map(KeywordData::getDataId).collect(Collectors.toSet());
                IKnowledgeStatusService statusService = KnowledgeRepoServiceHelper.getStatusService();
                try {
                    KeywordIndexSchema indexSchema = new KeywordIndexSchema(schema.getRepoId());
                    KeywordDataAddParam keywordDataAddParam = KeywordDataAddParam.newBuilder()
                            .withIndexName(indexSchema)
                            .withIndexDatas(keywordDataList)
                            .build();
                    log.info(Constant.RepoSchema.getLogPrefix() + "异步处理知识库数据-全文索引,批量新增索引数据 param:[{}]", keywordDataList);
                    KeywordService keywordService = StructuredRepoServiceHelper.getKeywordService();
                    // A false result and an exception are handled alike: every id in the batch is
                    // recorded as failed and reported FAILED, and processing continues with the
                    // following rows.
                    boolean addResult = keywordService.batchAddData(keywordDataAddParam);
                    if (!addResult) {
                        log.info(Constant.RepoSchema.getLogPrefix() + "异步处理知识库数据-全文索引,批量新增索引数据失败 param:[{}]", keywordDataList);
                        failedDataIds.addAll(dataIds);
                        KnoDataStatusParam statusParam = new KnoDataStatusParam();
                        statusParam.setRepoId(schema.getRepoId());
                        statusParam.setRepoNumber(schema.getRepoNumber());
                        statusParam.setKnoDataIds(Lists.newArrayList(dataIds));
                        statusParam.setStatus(KnoDataStatus.FAILED.getValue());
                        statusParam.setBriefForFailure(ResManager.loadKDString("全文索引失败",
                                "KnowledgeDataService_5", "ai-gai-core"));
                        statusParam.setDetailedForFailure(ResManager.loadKDString("全文索引失败",
                                "KnowledgeDataService_5", "ai-gai-core"));
                        statusService.dataStatusCallBack(statusParam);
                    } else {
                        // When vector fields exist, no SUCCESS is sent here and the row's status
                        // is left to the vector step.
                        if (CollectionUtils.isEmpty(vectorFieldKeys)) {
                            KnoDataStatusParam statusParam = new KnoDataStatusParam();
                            statusParam.setRepoId(schema.getRepoId());
                            statusParam.setRepoNumber(schema.getRepoNumber());
                            statusParam.setKnoDataIds(Lists.newArrayList(dataIds));
                            statusParam.setStatus(KnoDataStatus.SUCCESS.getValue());
                            log.info(Constant.RepoSchema.getLogPrefix() + "异步处理知识库数据-全文索引,没有需要向量化的字段,直接回调 param:[{}]", keywordDataList);
                            statusService.dataStatusCallBack(statusParam);
                        }
                    }
                } catch (Exception e) {
                    log.info(Constant.RepoSchema.getLogPrefix() + "异步处理知识库数据-全文索引异常, param:[{}]", keywordDataList, e);
                    failedDataIds.addAll(dataIds);
                    KnoDataStatusParam statusParam = new KnoDataStatusParam();
                    statusParam.setRepoId(schema.getRepoId());
                    statusParam.setRepoNumber(schema.getRepoNumber());
                    statusParam.setKnoDataIds(Lists.newArrayList(dataIds));
                    statusParam.setStatus(KnoDataStatus.FAILED.getValue());
                    statusParam.setBriefForFailure(ResManager.loadKDString("全文索引异常",
                            "KnowledgeDataService_6", "ai-gai-core"));
                    statusParam.setDetailedForFailure(e.getMessage());
                    statusService.dataStatusCallBack(statusParam);
                }
                // The list is cleared after each flush whatever the outcome, so a failed batch is
                // not sent again with the next one.
                keywordDataList.clear();
            }
        }
        // Holds only ids from failed batches. All-blank rows and rows in successful batches are
        // not included.
        return failedDataIds;
    }

    @Override
    public void batchDelKnowledge(DelKnoDataParam param) {
        log.info(Constant.RepoSchema.getLogPrefix() + "开始批量删除知识库数据,param:[{}]", param);
        checkDelParam(param);
        List<Object> knoDataIds = param.getKnoDataIds();
        // A null or empty id list returns without loading the schema.
        if (CollectionUtils.isEmpty(knoDataIds)) {
            return;
        }
        RepoSchemaDTO schema = safeGetSchema(param.getSchemaNumber());
        List<RepoSchemaDTO.SchemaField> fields = schema.getFields();
        List<String> vectorFieldKeys = fields.stream()
                .filter(RepoSchemaDTO.SchemaField::getVectorIndexEnable)
                .map(RepoSchemaDTO.SchemaField::getFieldKey).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(vectorFieldKeys)) {
            VectorCollectionSchema collectionSchema = new VectorCollectionSchema(schema.getRepoId());
            List<VectorDataDelParam.DelData> delDataList = new ArrayList<>();
            // Builds every pairing of field and id: 2 vector fields and 3 ids give 6 delete
            // entries.
            for (String fieldName : vectorFieldKeys) {
                for (Object knoDataId : knoDataIds) {
                    // Each id goes through toString and then Long.valueOf, so Long ids and numeric
                    // String ids are both accepted.
                    VectorDataDelParam.DelData delData = new VectorDataDelParam.DelData(Long.valueOf(knoDataId.toString()), fieldName);
                    delDataList.add(delData);
                }
            }
            VectorDataDelParam dataDelParam = VectorDataDelParam.newBuilder()
                    .withCollectionName(collectionSchema)
                    .withDelDataList(delDataList)
                    .build();

            VectorService vectorService = StructuredRepoServiceHelper.getVectorService();
            try {
                vectorService.batchDelData(dataDelParam);
            } catch (Exception e) {
                // Logs the whole delete request as JSON and rethrows, which skips the keyword
                // deletion below.
                log.info(Constant.RepoSchema.getLogPrefix() + "删除知识库数据的向量异常,param:[{}]", JSON.toJSONString(dataDelParam));
                throw e;
            }
        }
        List<String> indexFieldKeys = fields.stream()
                .filter(RepoSchemaDTO.SchemaField::getFullIndexEnable)
                .map(RepoSchemaDTO.SchemaField::getFieldKey).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(indexFieldKeys)) {
            KeywordIndexSchema indexSchema = new KeywordIndexSchema(schema.getRepoId());
            List<KeywordDataDelParam.DelData> dataList = new ArrayList<>();
            for (String fieldName : indexFieldKeys) {
                for (Object knoDataId : knoDataIds) {
                    KeywordDataDelParam.DelData delData = new KeywordDataDelParam.DelData(Long.valueOf(knoDataId.toString()), fieldName);
                    dataList.add(delData);
                }
            }
            KeywordDataDelParam dataDelParam = KeywordDataDelParam.newBuilder()
                    .withIndexName(indexSchema)
                    .withIndexDelDatas(dataList)
                    .build();
            KeywordService keywordService = StructuredRepoServiceHelper.getKeywordService();
            try {
                keywordService.batchDelData(dataDelParam);
            } catch (Exception e) {
                log.info(Constant.RepoSchema.getLogPrefix() + "删除知识库数据的索引异常,param:[{}]", JSON.toJSONString(dataDelParam));
                throw e;
            }
        }
    }

    @Override
    public void batchModKnowledge(SaveKnoDataParam param) {
        RepoSchemaDTO schema = safeGetSchema(param.getSchemaNumber());
        List<String> fieldKeys = param.getFieldKeys();
        int dataIdIndex = fieldKeys.indexOf("id");
        Object[][] data = param.getData();
        // Ids are collected in row order from the id column; batchAddKnowledge repeats all of its
        // checks after the delete.
        List<Object> knoDataIds = Lists.newArrayListWithExpectedSize(data.length);
        for (Object[] dataArr : data) {
            Object idObj = dataArr[dataIdIndex];
            knoDataIds.add(idObj);
        }
        // Runs before the delete so that a wrong row width, a duplicate id or an unknown field
        // throws while the existing data is still intact.
        checkModParam(param, schema);
        DelKnoDataParam delKnoDataParam = new DelKnoDataParam(schema.getSchemaNumber(), knoDataIds);
        batchDelKnowledge(delKnoDataParam);
        // Like any add, this also increases the repo's data count by the number of rows.
        batchAddKnowledge(param);
    }

    /**
     * Applies the add-time data checks before existing data is removed.
     */
    private static void checkModParam(SaveKnoDataParam param, RepoSchemaDTO schema) {
        List<String> paramFieldKeys = param.getFieldKeys();
        Object[][] data = param.getData();
        // Empty data passes this check. The delete then returns early for the empty id list, and
        // the add returns early too.
        if (ArrayUtils.isEmpty(data) || ArrayUtils.isEmpty(data[0])) {
            return;
        }
        if (data[0].length != paramFieldKeys.size()) {
            log.error(Constant.RepoSchema.getLogPrefix() + "字段数量和数据字段数量需一致,param:[{}]", param);
            throw new KDBizException(ResManager.loadKDString("字段数量和数据字段数量需一致", "KnowledgeDataService_1",
                    "ai-gai-core"));
        }
        int dataIdIndex = paramFieldKeys.indexOf("id");
        Set<String> dataIdSet = Sets.newHashSetWithExpectedSize(data.length);
        for (Object[] dataArr : data) {
            String dataId = dataArr[dataIdIndex].toString();
            if (!dataIdSet.add(dataId)) {
                log.error(Constant.RepoSchema.getLogPrefix() + "数据ID重复,dataId:[{}],param:[{}]", dataId, param);
                throw new KDBizException(ResManager.loadKDString("数据ID重复", "KnowledgeDataService_2",
                        "ai-gai-core"));
            }
        }
        // The same unknown-field rule as batchAddKnowledge, checked against the schema the caller
        // has already loaded.
        Set<String> savedAllFieldKeys = schema.getFields().stream()
                .map(RepoSchemaDTO.SchemaField::getFieldKey).collect(Collectors.toSet());
        Set<String> paramFieldKeysSet = Sets.newHashSet(paramFieldKeys);
        paramFieldKeysSet.remove("id");
        if (!savedAllFieldKeys.containsAll(paramFieldKeysSet)) {
            log.error(Constant.RepoSchema.getLogPrefix() + "含有未知字段,param:[{}]", param);
            throw new KDBizException(ResManager.loadKDString("含有未知字段", "KnowledgeDataService_3",
                    "ai-gai-core"));
        }
    }

    @Override
    public List<Map<String, Object>> queryRepoData(RepoSchemaDTO repoSchema, List<Long> dataIdList) {
        if (repoSchema.getExternal() != null && repoSchema.getExternal()) {
            return queryThird(repoSchema, dataIdList);
        }
        return GaiStructRepoHelper.queryRepoData(repoSchema, dataIdList);
    }


    /**
     * Reads rows of an external repo by calling the business service named under searchCallBack in
     * the schema's callback JSON. It passes one JSON string holding type, repoId, repoType and
     * dataIds, and parses the returned string as a list of row maps.
     */
    public static List<Map<String, Object>> queryThird(RepoSchemaDTO repoSchema, List<Long> dataIds) {
        String callBack = repoSchema.getMserviceCallBack();
        long repoId = repoSchema.getRepoId();
        // An empty callback configuration is reported as a parameter error carrying the
        // RAG_REPO_MS_PARAMS_ERR code.
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(callBack)) {
            throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.RAG_REPO_MS_PARAMS_ERR, ResManager.loadKDString("回调内容为空", "KnowledgeDataService_7", "ai-gai-core")),
                    new Object[0]);
        }
        JSONObject jsonObject = JSON.parseObject(callBack);
        // The callback JSON is expected to look like
        // {"searchCallBack":{"cloudId":...,"appId":...,"serviceName":...,"methodName":...}}.
        JSONObject json = jsonObject.getJSONObject("searchCallBack");

        String cloudId = json.getString("cloudId");
        String appId = json.getString("appId");
        String serviceName = json.getString("serviceName");
        String methodName = json.getString("methodName");
        JSONObject params = new JSONObject();
        params.put("type", "queryRepoData");
        params.put("repoId", repoId);
        params.put("repoType", repoSchema.getRepoType());
        params.put("dataIds", dataIds);
        // The service receives the parameters as one serialized String and must return a String,
        // or the cast throws ClassCastException.
        String rs = (String) DispatchServiceHelper.invokeBizService(cloudId, appId, serviceName, methodName, new Object[]{params.toJSONString()});
        log.info("searchCallBack queryRepoData 回调返回结果:{}", rs);
        return JSON.parseObject(rs, new TypeReference<List<Map<String, Object>>>() {
        });
    }

    /**
     * Loads the saved schema by its number and turns a missing one into a KDBizException, so
     * callers can use the result without a null check.
     */
    private static RepoSchemaDTO safeGetSchema(String schemaNumber) {
        IKnowledgeRepoService repoService = KnowledgeRepoServiceHelper.getRepoService();
        RepoSchemaDTO schema = repoService.getSchemaBySchemaNum(schemaNumber);
        if (schema == null) {
            log.error(Constant.RepoSchema.getLogPrefix() + "根据schemaNumber:[{}],未找到已保存的知识库schema", schemaNumber);
            throw new KDBizException(ResManager.loadKDString("未找到已保存的知识库schema",
                    "KnowledgeDataService_8", "ai-gai-core"));
        }
        return schema;
    }

    /**
     * Rejects a null param or a blank schema number. An empty id list is not an error here;
     * batchDelKnowledge returns early for it.
     */
    public void checkDelParam(DelKnoDataParam param) {
        if (param == null) {
            log.error(Constant.RepoSchema.getLogPrefix() + "删除知识库参数不能为空");
            throw new KDBizException(ResManager.loadKDString("删除知识库参数不能为空",
                    "KnowledgeDataService_9", "ai-gai-core"));
        }
        String schemaNumber = param.getSchemaNumber();
        if (org.apache.commons.lang3.StringUtils.isBlank(schemaNumber)) {
            log.error(Constant.RepoSchema.getLogPrefix() + "知识库schema编码不能为空");
            throw new KDBizException(ResManager.loadKDString("知识库schema编码不能为空",
                    "KnowledgeDataService_10", "ai-gai-core"));
        }
    }
}
