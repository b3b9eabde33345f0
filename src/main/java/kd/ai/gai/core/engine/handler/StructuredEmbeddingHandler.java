/*
 * Submits structured knowledge content for asynchronous embedding in batches and tracks each
 * repository's progress in an application cache. When embedding callbacks arrive, it gathers each
 * data row's field vectors and writes them to the vector store in batches, reporting success or
 * failure per data ID. process submits batches and records a task entry (TASK_) plus the
 * repository's field-state entry (DATA_); callback routes each result to handleOkResult or
 * handleNotOkResult and then clears the task through removeTaskAndDataCache. Finished fields wait
 * per row under REPO_DATA_EMB_ and then per repository under REPO_EMB_, and batchVector flushes
 * that buffer. updateCachedFieldKeys moves field keys between the embedding, toVector, failed and
 * success states, and static monitors guard each read-modify-write of a cache entry.
 */
package kd.ai.gai.core.engine.handler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import kd.ai.gai.core.Constant;
import kd.ai.gai.core.domain.llm.base.Result2User;
import kd.ai.gai.core.domain.llm.base.Result4Embedding;
import kd.ai.gai.core.engine.EngineCache;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.enuz.EmbeddingModel;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.VectorMetricType;
import kd.ai.gai.core.search.IKnowledgeRepoService;
import kd.ai.gai.core.search.IKnowledgeStatusService;
import kd.ai.gai.core.search.dto.EmbContent;
import kd.ai.gai.core.search.dto.EmbDataCacheDTO;
import kd.ai.gai.core.search.dto.EmbTaskDTO;
import kd.ai.gai.core.search.dto.RepoSchemaDTO;
import kd.ai.gai.core.search.enums.KnoDataStatus;
import kd.ai.gai.core.search.helper.KnowledgeRepoServiceHelper;
import kd.ai.gai.core.search.helper.StructuredRepoServiceHelper;
import kd.ai.gai.core.search.index.param.vector.VectorData;
import kd.ai.gai.core.search.index.param.vector.VectorDataAddParam;
import kd.ai.gai.core.search.index.schema.VectorCollectionSchema;
import kd.ai.gai.core.search.index.service.VectorService;
import kd.ai.gai.core.search.param.knoData.KnoDataStatusParam;
import kd.ai.gai.core.service.embedding.EmbeddingService;
import kd.ai.gai.core.service.embedding.EmbeddingServiceFactory;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.KDBizException;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * StructuredEmbeddingHandler
 * description:
 *  structured内容向量化的处理，处理进度记录在缓存中
 */
public class StructuredEmbeddingHandler {

    private static final Logger log = LoggerFactory.getLogger(StructuredEmbeddingHandler.class);

    /**
     * Held for a whole callback, so this process handles one embedding callback at a time,
     * whatever the task or repository.
     */
    private static final Object TMP_LOCK = new Object();
    /**
     * Guards the DATA_ entry; writeRepoDataCache and removeRepoDataCache take it too, which works
     * inside an outer DATA_LOCK block because Java monitors are reentrant.
     */
    private static final Object DATA_LOCK = new Object();
    /**
     * Guards writing and removing TASK_ entries; reads are done without it.
     */
    private static final Object TASK_LOCK = new Object();
    /**
     * Guards each row's buffer of finished fields; batchVector and updateCachedFieldKeys are
     * entered while it is held, so the order is REPO_DATA_EMB_LOCK, then REPO_EMB_LOCK, then
     * DATA_LOCK.
     */
    private static final Object REPO_DATA_EMB_LOCK = new Object();
    /**
     * Guards the repository buffer; batchVector holds it across read, append and flush so that two
     * callers cannot flush the same items.
     */
    private static final Object REPO_EMB_LOCK = new Object();

    /**
     * Each prefix is joined to an ID to form a key, while the cache itself is picked by a separate
     * cache ID (the repository ID here, the task ID for TASK_).
     */
    public static final String DATA_CACHE = "DATA_"; // 存放Embedding数据
    /**
     * Keyed by task ID and stored in the cache chosen by that same task ID, so callback can find
     * it knowing only the task ID.
     */
    public static final String TASK_CACHE = "TASK_"; // 存放Embedding任务
    /**
     * Keyed by data ID alone, but stored in the repository's cache, so the same data ID in two
     * repositories does not collide.
     */
    public static final String REPO_DATA_EMB_CACHE = "REPO_DATA_EMB_"; // 存放完成Embedding，待存入向量库的数据
    /**
     * One buffer per repository holding finished rows until batchVector writes them to the vector
     * store.
     */
    public static final String REPO_EMB_CACHE = "REPO_EMB_"; // 存放完成Embedding，待存入向量库的数据


    /**
     * Checks the model and duplicate IDs, then submits contents in slices of the model's batch
     * size. For example, 5 contents with batch size 2 are submitted at i = 2, 4 and 5, as batches
     * of 2, 2 and 1. A failed batch is marked failed, and the loop goes on with the next one.
     * Vectors arrive later through callback.
     */
    public static void process(EmbTaskDTO embTaskDTO) {
        LLM llm = embTaskDTO.getLlm();
        // An LLM with no EmbeddingModel ends the call before anything is submitted or cached.
        EmbeddingModel embeddingModel = EmbeddingModel.parse(llm);
        if (embeddingModel == null) {
            log.error(Constant.RepoSchema.getLogPrefix() + "未找到对应的EmbeddingModel,llm:[{}]", llm);
            throw new KDBizException(ResManager.loadKDString("未找到对应的EmbeddingModel", "StructuredEmbeddingHandler_0", "ai-gai-core"));
        }
        Long repoId = embTaskDTO.getRepoId();
        String repoIdStr = String.valueOf(repoId);
        List<EmbContent> embContentList = embTaskDTO.getContentList();
        // maybeFirst=true makes a missing repository entry return null instead of throwing, as on
        // a repository's first submission.
        EmbDataCacheDTO dataCacheDTO = readRepoDataCache(repoIdStr, true);
        // 校验数据ID
        if (dataCacheDTO != null) {
            // Only IDs already recorded for this repository are rejected; one ID repeated across
            // fields within this call is expected, and getDataFieldMap groups those fields.
            Set<String> cachedAllDataIdSet = dataCacheDTO.getAllDataIdSet();
            for (EmbContent embContent : embContentList) {
                String dataId = embContent.getDataId();
                if (cachedAllDataIdSet.contains(dataId)) {
                    log.error(Constant.RepoSchema.getLogPrefix() + "数据ID重复,该数据ID对应的数据已在处理中,repoId:[{}],dataId:[{}],dataCacheDTO:[{}]", repoIdStr, dataId, dataCacheDTO);
                    throw new KDBizException(ResManager.loadKDString("数据ID重复,数据在处理中", "StructuredEmbeddingHandler_1", "ai-gai-core"));
                }
            }
        }
        // The batch size comes from the model.
        int batchSize = embeddingModel.getBatchSize();
        int totalContentCount = embContentList.size();
        // One list is reused for every batch and cleared at the end of each one.
        List<EmbContent> batchEmbContentList = Lists.newArrayListWithExpectedSize(batchSize);
        log.info(Constant.RepoSchema.getLogPrefix() + "准备分批次提交Embedding异步任务,repoId:[{}],totalContentCount:[{}],batchSize:[{}]", repoId, totalContentCount, batchSize);
        // A 1-based i makes i % batchSize == 0 mark the end of a full batch and i ==
        // totalContentCount mark the final partial one.
        for (int i = 1; i <= totalContentCount; i++) {
            batchEmbContentList.add(embContentList.get(i - 1));
            if (i % batchSize == 0 || i == totalContentCount) { // Embedding接口批量提交
                int thisBatchSize = batchEmbContentList.size();
                // 拿数据去重后的DataId、FieldKey，用于更新缓存
                Map<String, Set<String>> dataIdFieldKeySetMap = getDataFieldMap(batchEmbContentList);
                int dataIdSize = dataIdFieldKeySetMap.size();

                // 抽离内容
                List<String> batchContentTextList = batchEmbContentList.stream().map(EmbContent::getContent).collect(Collectors.toList());
                log.info(Constant.RepoSchema.getLogPrefix() + "开始提交Embedding异步任务,repoId:[{}],批次处理:[{}/{}],thisBatchSize:[{}],dataIdSize:[{}]", repoId, i, totalContentCount, thisBatchSize, dataIdSize);
                String taskId = null;
                try {
                    // embedding
                    EmbeddingService embeddingService = EmbeddingServiceFactory.getExecutor(llm, VectorMetricType.COSINE);
                    // Only a task ID comes back here; the vectors are delivered later to callback.
                    Result2User result2User = embeddingService.embeddingStructuredAsync(llm, batchContentTextList);
                    // taskId stays null if the call throws, so the success block at 129 is skipped
                    // for this batch.
                    taskId = result2User.getTaskId();
                    if (i == totalContentCount) {
                        log.info(Constant.RepoSchema.getLogPrefix() + "知识库末批Embedding异步任务提交完成,repoId:[{}],taskId:[{}],thisBatchSize:[{}],dataIdSize:[{}]", repoId, taskId, thisBatchSize, dataIdSize);
                    }
                } catch (Exception e) {
                    // The failure is handled here and not rethrown, so later batches are still
                    // submitted.
                    log.error(Constant.RepoSchema.getLogPrefix() + "提交Embedding异步任务异常,repoId:[{}],contents:[{}]", repoId, JSON.toJSONString(batchEmbContentList), e);
                    Set<String> dataIdSet = dataIdFieldKeySetMap.keySet();
                    // 更新缓存
                    afterSubmitTaskFailed(repoIdStr, dataIdFieldKeySetMap);
                    // 状态回调
                    failedDataStatusCallBack(repoId, dataIdSet, ResManager.loadKDString("Embedding异步调用异常", "StructuredEmbeddingHandler_2", "ai-gai-core"), e.getMessage());
                }
                if (StringUtils.isNotBlank(taskId)) {
                    // 异步任务提交结果处理
                    EmbTaskDTO batchEmbTaskDTO = new EmbTaskDTO.EmbTaskDTOBuilder()
                            .taskId(taskId)
                            .repoId(repoId)
                            .repoName(embTaskDTO.getRepoName())
                            .llm(llm)
                            .contentList(batchEmbContentList)
                            .build();
                    // This runs before the list is cleared at 140, so the task entry is written
                    // while the list still holds this batch.
                    afterSubmitTaskSuccess(batchEmbTaskDTO, dataIdFieldKeySetMap);
                }
                // The cleared list then collects the next batch.
                batchEmbContentList.clear();
            }
        }
        // 没有进行中的任务时（如全部批次提交失败），不会再有回调清理缓存，此处清理
        synchronized (DATA_LOCK) {
            // If every batch failed, no task entry exists and no callback will ever clear this
            // repository entry, so it is removed here; failed fields go with it, and only the
            // status callbacks record them. With an empty content list the entry may not exist at
            // all, hence the null check.
            EmbDataCacheDTO afterSubmitDataCacheDTO = readRepoDataCache(repoIdStr, true);
            if (afterSubmitDataCacheDTO != null && afterSubmitDataCacheDTO.getEmbeddingTaskDataMap().isEmpty()
                    && afterSubmitDataCacheDTO.getEmbeddingDataFieldMap().isEmpty()
                    && afterSubmitDataCacheDTO.getToVectorDataFieldMap().isEmpty()) {
                removeRepoDataCache(repoIdStr);
            }
        }
    }

    /**
     * Groups field keys by data ID and removes duplicates. For example, contents (d1,a), (d1,b),
     * (d2,a) give {d1:{a,b}, d2:{a}}; getOrDefault followed by put keeps one growing set per ID.
     */
    private static Map<String, Set<String>> getDataFieldMap(List<EmbContent> contentList) {
        Map<String, Set<String>> dataIdFieldKeySetMap = Maps.newHashMapWithExpectedSize(contentList.size());
        for (EmbContent content : contentList) {
            String dataId = content.getDataId();
            String fieldKey = content.getFieldKey();
            Set<String> fieldKeyList = dataIdFieldKeySetMap.getOrDefault(dataId, Sets.newHashSetWithExpectedSize(20));
            fieldKeyList.add(fieldKey);
            dataIdFieldKeySetMap.put(dataId, fieldKeyList);
        }
        return dataIdFieldKeySetMap;
    }

    /**
     * Writes the task entry first so that callback can look the task up, then merges the batch
     * into the repository entry under DATA_LOCK. The first batch creates the entry; later batches
     * extend allDataIdSet so that process rejects these IDs while they are in flight.
     * writeTaskCache also nulls each content's text on these shared objects; process has already
     * copied the texts out.
     */
    private static void afterSubmitTaskSuccess(EmbTaskDTO embTaskDTO, Map<String, Set<String>> dataIdFieldKeySetMap) {
        // 1、写任务缓存
        writeTaskCache(embTaskDTO);
        // 2、更新数据缓存
        Long repoId = embTaskDTO.getRepoId();
        String repoIdStr = String.valueOf(repoId);
        String taskId = embTaskDTO.getTaskId();
        synchronized (DATA_LOCK) {
            // 2.1 读数据缓存
            int thisBatchSize = embTaskDTO.getContentList().size();
            int dataIdSize = dataIdFieldKeySetMap.size();
            EmbDataCacheDTO dataCacheDTO = readRepoDataCache(repoIdStr, true);
            Set<String> dataIdSet = dataIdFieldKeySetMap.keySet();
            if (dataCacheDTO == null) {
                log.info(Constant.RepoSchema.getLogPrefix() + "知识库首批Embedding异步任务提交完成,repoId:[{}],taskId:[{}],thisBatchSize:[{}],dataIdSize:[{}]", repoIdStr, taskId, thisBatchSize, dataIdSize);
                // No entry yet means this is the repository's first successful batch, so the entry
                // is built from this batch's data IDs.
                dataCacheDTO = EmbDataCacheDTO.buildByRepoIdWithDataIdSet(repoIdStr, dataIdSet);
            } else {
                Set<String> cachedDataIdSet = dataCacheDTO.getAllDataIdSet();
                // Adding to the live set inside the DTO changes what is written back at the end of
                // this block.
                cachedDataIdSet.addAll(dataIdSet);
                log.info(Constant.RepoSchema.getLogPrefix() + "知识库Embedding异步任务提交完成,repoId:[{}],taskId:[{}],thisBatchSize:[{}],dataIdSize:[{}]", repoIdStr, taskId, thisBatchSize, dataIdSize);
            }
            // 2.2 更新数据缓存
            Map<String, Set<String>> embeddingDataFieldMap = dataCacheDTO.getEmbeddingDataFieldMap();
            dataIdFieldKeySetMap.forEach((dataId, fieldKeySet) -> {
                // computeIfAbsent merges, so when one data ID's fields span several batches, the
                // pending field keys accumulate in a single set.
                Set<String> embeddingFieldKeySet = embeddingDataFieldMap.computeIfAbsent(dataId, k -> Sets.newHashSetWithExpectedSize(20));
                embeddingFieldKeySet.addAll(fieldKeySet);
            });
            Map<String, Set<String>> embeddingTaskDataMap = dataCacheDTO.getEmbeddingTaskDataMap();
            // Links the task to its data IDs; removeTaskAndDataCache drops this link, and once no
            // task is left the repository is checked for completion.
            embeddingTaskDataMap.put(taskId, dataIdSet);
            // 2.3 写数据缓存
            writeRepoDataCache(repoIdStr, dataCacheDTO);
        }
    }

    /**
     * 异步接口提交失败的处理函数
     */
    private static void afterSubmitTaskFailed(String repoIdStr, Map<String, Set<String>> dataIdFieldKeySetMap) {
        synchronized (DATA_LOCK) {
            // 读数据缓存
            EmbDataCacheDTO dataCacheDTO = readRepoDataCache(repoIdStr, true);
            if (dataCacheDTO == null) { // 可能是首次处理
                log.info(Constant.RepoSchema.getLogPrefix() + "知识库首批异步调用失败,repoId:[{}]", repoIdStr);
                dataCacheDTO = EmbDataCacheDTO.buildByRepoIdWithDataIdSet(repoIdStr, dataIdFieldKeySetMap.keySet());
            }
            // 更新失败数据
            Map<String, Set<String>> failedDataFieldMap = dataCacheDTO.getFailedDataFieldMap();
            failedDataFieldMap.putAll(dataIdFieldKeySetMap);
            // 写数据缓存
            writeRepoDataCache(repoIdStr, dataCacheDTO);
        }
    }
    /**
     * 异步回调处理
     */
    public static void callback(Result2User result) {
        // The task ID is the only link between this result and the cached task and repository
        // state.
        String taskId = result.getTaskId();
        log.info(Constant.RepoSchema.getLogPrefix() + "Embedding回调开始,taskId:[{}]", taskId);
        // A repeated callback finds no task entry, because the finally block removed it the first
        // time, and returns at 226 without changing state.
        synchronized (TMP_LOCK) {
            EmbTaskDTO cachedTaskInfo = readTaskCache(taskId);
            if (cachedTaskInfo == null) { // 当前回调中未找到对应的任务，可能是重复回调
                return;
            }
            Long repoId = cachedTaskInfo.getRepoId();
            String repoIdStr = String.valueOf(repoId);
            // This read runs outside the try, so a missing repository entry throws KDBizException
            // here without the failure callback or the cleanup in finally.
            EmbDataCacheDTO cachedDataInfo = readRepoDataCache(repoIdStr);
            // Built from the cached task, whose contents still hold data IDs and field keys
            // although their text was nulled when the task was cached.
            Map<String, Set<String>> dataIdFieldKeySetMap = getDataFieldMap(cachedTaskInfo.getContentList());
            try {
                // 0、返回内容中有error_code时，将其写入result的code和errMsg
                String resContent = result.getContent();
                // A body such as {"error_code":"x","error_msg":"y"} overwrites code and errMsg, so
                // the OK check at 246 fails and the batch is treated as failed even if the
                // transport reported success.
                if (StringUtils.isNotBlank(resContent)) {
                    JSONObject resContentJsonObj = JSON.parseObject(resContent);
                    String errorCode = resContentJsonObj.getString("error_code");
                    if (StringUtils.isNotBlank(errorCode)) {
                        String errorMsg = resContentJsonObj.getString("error_msg");
                        result.setCode(errorCode);
                        result.setErrMsg(errorMsg);
                    }
                }
                // 1、判断返回结果是否完成
                if (Errors.OK.getCode().equals(result.getCode())) {
                    handleOkResult(result, cachedTaskInfo, cachedDataInfo, dataIdFieldKeySetMap);
                } else {
                    handleNotOkResult(result, cachedTaskInfo, dataIdFieldKeySetMap);
                }
                // 缓冲中不足批量的数据，在没有进行中的字段时也要存入向量库
                if (CollectionUtils.isNotEmpty(readRepoEmbContentCache(repoIdStr))) {
                    batchVector(repoId, Lists.newArrayList());
                }
            } catch (Exception e) {
                log.error(Constant.RepoSchema.getLogPrefix() + "Embedding回调处理异常,repoId:[{}],taskId[{}],result:[{}],taskInfo:[{}],dataInfo:[{}]",
                        repoIdStr, taskId, JSON.toJSONString(result), JSON.toJSONString(cachedTaskInfo), JSON.toJSONString(cachedDataInfo), e);
                String briefForFailure = ResManager.loadKDString("Embedding回调处理异常", "StructuredEmbeddingHandler_3", "ai-gai-core") + "";
                String detailedForFailure = e.getMessage();
                failedDataStatusCallBack(repoId, dataIdFieldKeySetMap.keySet(), briefForFailure, detailedForFailure);
            } finally {
                // Always runs once the try is entered, so the task is removed and a repeated
                // callback becomes a no-op.
                removeTaskAndDataCache(repoIdStr, taskId);
            }
        }
    }

    /**
     * Parses the vectors and drops contents of data IDs that already have failed fields. It then
     * marks each remaining ID's fields done with type 1. When an ID has no field still embedding,
     * its buffered fields are merged in and the row goes to batchVector; otherwise the fields are
     * buffered under REPO_DATA_EMB_. An exception marks only that data ID failed.
     */
    public static void handleOkResult(Result2User result, EmbTaskDTO embTaskDTO, EmbDataCacheDTO embDataCacheDTO, Map<String, Set<String>> dataIdFieldKeySetMap) {
        Long repoId = embTaskDTO.getRepoId();
        String repoIdStr = String.valueOf(repoId);
        String taskId = result.getTaskId();
        EmbeddingService embeddingService = EmbeddingServiceFactory.getExecutor(embTaskDTO.getLlm(), VectorMetricType.COSINE);
        // 1.2.1 回调结果解析
        Result4Embedding result4Embedding = embeddingService.resultParse(result);
        // 1.2.2 处理回调数据
        Map<String, Set<String>> failedDataFieldMap = embDataCacheDTO.getFailedDataFieldMap();
        List<List<Float>> vectorList = result4Embedding.getVectorList();
        List<EmbContent> contentList = embTaskDTO.getContentList();
        // 1.2.2.1 排除数据中已有失败内容的行
        Map<String, List<EmbContent>> dataIdContentListMap = getDataIdContentListMapExcludeFailed(repoIdStr, taskId, failedDataFieldMap, contentList, vectorList);
        int thisBatchSize = contentList.size();
        int dataIdSize = dataIdContentListMap.size();
        log.info(Constant.RepoSchema.getLogPrefix() + "回调结果成功的数据开始处理,repoId:[{}],taskId:[{}],thisBatchSize:[{}],dataIdSize:[{}]", repoIdStr, taskId, thisBatchSize, dataIdSize);
        dataIdContentListMap.forEach((dataId, dataContentList) -> {
            // The task's full field set for this ID; rows with failed fields were already dropped
            // from dataIdContentListMap, so this set matches the contents being handled.
            Set<String> fieldKeySet = dataIdFieldKeySetMap.get(dataId);
            try {
                // 1.2.2.2 更新数据缓存
                EmbDataCacheDTO afterUpdateDataCacheDTO = updateCachedFieldKeys(repoIdStr, dataId, fieldKeySet, 1);
                Map<String, Set<String>> embeddingDataFieldMap = afterUpdateDataCacheDTO.getEmbeddingDataFieldMap();
                // 1.2.2.3 判断dataId的字段是否已全部完成
                Set<String> embeddingFieldKeySet = embeddingDataFieldMap.get(dataId);
                if (CollectionUtils.isEmpty(embeddingFieldKeySet)) { // dataId对应的字段都embedding完了
                    Set<String> vectorFieldKeys = afterUpdateDataCacheDTO.getVectorFieldKeys();
                    Map<String, Set<String>> toVectorDataFieldMap = afterUpdateDataCacheDTO.getToVectorDataFieldMap();
                    Set<String> toVectorFieldKeySet = toVectorDataFieldMap.get(dataId);
                    // Only logs when the row lacks some of the repository's vector field keys; the
                    // row is written anyway.
                    if (!CollectionUtils.containsAll(toVectorFieldKeySet, vectorFieldKeys)) {
                        log.warn(Constant.RepoSchema.getLogPrefix() + "dataId对应的字段全部embedding完了,但数据不全,可能有空字段,repoId:[{}],dataId:[{}],toVector:[{}],vector:[{}]",
                                repoIdStr, dataId, toVectorFieldKeySet, vectorFieldKeys);
                    }
                    // 2、已全部字段Embedding完，获取到完整数据
                    synchronized (REPO_DATA_EMB_LOCK) {
                        List<EmbContent> cachedSuccessContents = readEmbDataCache(repoIdStr, dataId);
                        // 此处只剩下本行能全部embedding完的字段了，不需要判断去重和过滤失败
                        if (CollectionUtils.isNotEmpty(cachedSuccessContents)) {
                            for (Object contentObj : cachedSuccessContents) {
                                // The JSON round trip turns each cached element into an EmbContent
                                // whatever type the cache returned.
                                EmbContent content = JSON.parseObject(JSON.toJSONString(contentObj), EmbContent.class);
                                dataContentList.add(content);
                                // Adds the buffered keys to this ID's set in dataIdFieldKeySetMap,
                                // so a failure at 327 marks those fields failed too.
                                fieldKeySet.add(content.getFieldKey()); // 最后需要更新缓存
                            }
                        }
                        // May flush immediately; REPO_EMB_LOCK is taken inside REPO_DATA_EMB_LOCK
                        // here.
                        batchVector(repoId, dataContentList);
                        // Cleared only after batchVector returns, so an exception there keeps the
                        // buffer and the catch marks the row failed.
                        removeEmbDataCache(repoIdStr, dataId);
                    }
                } else { // dataId还有其余字段未处理完，将处理成功的字段数据最新缓存
                    synchronized (REPO_DATA_EMB_LOCK) {
                        List<EmbContent> cachedSuccessContents = readEmbDataCache(repoIdStr, dataId);
                        cachedSuccessContents = cachedSuccessContents == null ? Lists.newArrayListWithExpectedSize(fieldKeySet.size()) : cachedSuccessContents;
                        log.info(Constant.RepoSchema.getLogPrefix() + "添加缓存,dataId对应的字段还没有全部处理完,repoId:[{}],taskId:[{}],dataId:[{}],dataContents:[{}],cachedSuccessContents:[{}]",
                                repoIdStr, taskId, dataId, dataContentList, cachedSuccessContents);
                        // Appends this task's successful fields to the row's buffer until its last
                        // field finishes.
                        cachedSuccessContents.addAll(dataContentList);
                        writeEmbDataCache(repoIdStr, dataId, cachedSuccessContents);
                    }
                }
            } catch (Exception e) {
                String briefForFailure = ResManager.loadKDString("Embedding成功的数据处理异常", "StructuredEmbeddingHandler_4", "ai-gai-core") + "";
                String detailedForFailure = e.getMessage();
                log.error(Constant.RepoSchema.getLogPrefix() + "Embedding成功的数据处理异常,taskId:[{}],dataId:[{}]", taskId, dataId, e);
                // Type -1 moves the fields to failed and removes the ID from the embedding and
                // toVector maps, so the row no longer counts as in progress.
                updateCachedFieldKeys(repoIdStr, dataId, fieldKeySet, -1);
                failedDataStatusCallBack(repoId, Sets.newHashSet(dataId), briefForFailure, detailedForFailure);
            }
        });
    }

    /**
     * Pairs content i with vector i, so vectorList must be at least as long as contentList and in
     * the same order. Contents whose data ID already has a non-empty failed set are moved to
     * failed and left out. For example, contents [(d1,a), (d2,a)] with failed {d2:{b}} give {d1:[a
     * with vector 0]}, and d2's field a becomes failed.
     */
    private static Map<String, List<EmbContent>> getDataIdContentListMapExcludeFailed(String repoIdStr, String taskId,
                                                                                      Map<String, Set<String>> failedDataFieldMap,
                                                                                      List<EmbContent> contentList,
                                                                                      List<List<Float>> vectorList) {
        int contentSize = contentList.size();
        Map<String, List<EmbContent>> dataContentMap = Maps.newHashMapWithExpectedSize(contentSize);
        for (int i = 0; i < contentSize; i++) {
            EmbContent content = contentList.get(i);
            String dataId = content.getDataId();
            Set<String> failedFieldKeySet = failedDataFieldMap.get(dataId);
            if (CollectionUtils.isNotEmpty(failedFieldKeySet)) {
                log.info(Constant.RepoSchema.getLogPrefix() + "dataId有处理失败的字段,repoId:[{}],taskId:[{}],dataId:[{}],failed:[{}]",
                        repoIdStr, taskId, dataId, failedFieldKeySet);
                updateCachedFieldKeys(repoIdStr, dataId, Sets.newHashSet(content.getFieldKey()), -1);
            } else {
                // Sets the vector on the cached content object itself, which is later carried into
                // the buffers and converted to VectorData.
                content.setVectors(vectorList.get(i));
                List<EmbContent> dataContentList = dataContentMap.getOrDefault(dataId, new ArrayList<>());
                dataContentList.add(content);
                dataContentMap.put(dataId, dataContentList);
            }
        }
        return dataContentMap;
    }

    /**
     * Marks every field of every data ID in the task failed, then reports all those IDs with the
     * result code in the brief and errMsg as the detail.
     */
    public static void handleNotOkResult(Result2User result, EmbTaskDTO embTaskDTO, Map<String, Set<String>> dataIdFieldKeySetMap) {
        Long repoId = embTaskDTO.getRepoId();
        String repoIdStr = String.valueOf(repoId);
        String taskId = embTaskDTO.getTaskId();
        log.info(Constant.RepoSchema.getLogPrefix() + "回调结果失败的数据开始处理,repoId:[{}],taskId:[{}]", repoIdStr, taskId);
        // %1$s is filled with the result code, for example the error_code copied in callback.
        String briefForFailure = ResManager.loadKDString("Embedding回调结果：%1$s", "StructuredEmbeddingHandler_5", "ai-gai-core", result.getCode());
        String detailedForFailure = result.getErrMsg();
        // 1、更新缓存
        dataIdFieldKeySetMap.forEach((dataId, fieldKeySet) -> updateCachedFieldKeys(repoIdStr, dataId, fieldKeySet, -1));
        // 2、状态回调
        failedDataStatusCallBack(repoId, dataIdFieldKeySetMap.keySet(), briefForFailure, detailedForFailure);
    }

    /**
     * 知识仓库处理失败数据对应的状态更新及回调
     */
    private static void failedDataStatusCallBack(Long repoId, Set<String> dataIdSet, String briefForFailure, String detailedForFailure) {
        List<Long> dataIds = Optional.ofNullable(dataIdSet).orElseGet(Collections::emptySet)
                .stream().map(Long::valueOf).collect(Collectors.toList());
        KnoDataStatusParam dataStatusParam = new KnoDataStatusParam.KnoDataStatusParamBuilder()
                .repoId(repoId)
                .repoNumber(getRepoNumberByRepoId(repoId))
                .knoDataIds(Lists.newArrayList(dataIds))
                .status(KnoDataStatus.FAILED.getValue())
                .briefForFailure(briefForFailure)
                .detailedForFailure(detailedForFailure)
                .build();
        log.info(Constant.RepoSchema.getLogPrefix() + "数据状态回调,失败回调 repoId:[{}],dataIdSize:[{}],param:[{}]", repoId, dataIdSet.size(), JSON.toJSONString(dataStatusParam));
        IKnowledgeStatusService statusService = KnowledgeRepoServiceHelper.getStatusService();
        statusService.dataStatusCallBack(dataStatusParam);
    }

    /**
     * 知识仓库处理成功的数据对应的状态更新及回调
     */
    private static void successDataStatusCallBack(Long repoId, Set<Long> dataIdSet) {
        KnoDataStatusParam dataStatusParam = new KnoDataStatusParam.KnoDataStatusParamBuilder()
                .repoId(repoId)
                .repoNumber(getRepoNumberByRepoId(repoId))
                .knoDataIds(Lists.newArrayList(dataIdSet))
                .status(KnoDataStatus.SUCCESS.getValue())
                .build();
        log.info(Constant.RepoSchema.getLogPrefix() + "数据状态回调,成功回调 repoId:[{}],dataIdSize:[{}],param:[{}]", repoId, dataIdSet.size(), JSON.toJSONString(dataStatusParam));
        IKnowledgeStatusService statusService = KnowledgeRepoServiceHelper.getStatusService();
        statusService.dataStatusCallBack(dataStatusParam);
    }



    /**
     * 将字段数据加进缓存中，凑一凑批量存向量库
     */
    public static void batchVector(Long repoId, List<EmbContent> embContentList) {
        String repoIdStr = String.valueOf(repoId);
        int newDataSize = embContentList.size();
        synchronized (REPO_EMB_LOCK) {
            // Reads without maybeFirst, so a missing repository entry throws KDBizException.
            EmbDataCacheDTO embDataCacheDTO = readRepoDataCache(String.valueOf(repoId));
            // 先读最新数据判断总完成数，看要不要存入向量库
            long repoEmbeddingCount = getRepoEmbeddingCount(embDataCacheDTO);
            // 读取已完成Embedding的数据
            List<EmbContent> cachedRepoEmbContentList = readRepoEmbContentCache(repoIdStr);
            // readRepoEmbContentCache returns an empty list when nothing is cached, never null.
            cachedRepoEmbContentList = cachedRepoEmbContentList == null ? Lists.newArrayListWithExpectedSize(220) : cachedRepoEmbContentList;
            log.info(Constant.RepoSchema.getLogPrefix() + "添加缓存,准备批量存入向量库的数据,repoId:[{}],repoEmbeddingCount:[{}],cachedRepoEmbContentListSize:[{}],newDataSize:[{}]",
                    repoId, repoEmbeddingCount, cachedRepoEmbContentList.size(), newDataSize);
            cachedRepoEmbContentList.addAll(embContentList);
            // The appended buffer is saved first, so items below the threshold stay cached for a
            // later call.
            writeRepoEmbContentCache(repoIdStr, cachedRepoEmbContentList);
            if (cachedRepoEmbContentList.size() >= 200 || repoEmbeddingCount == 0L) {
                // Removed before the write is attempted, so a failed write does not leave the
                // items for another flush; they are marked failed below instead.
                removeRepoEmbContentCache(repoIdStr);

                // 接下来就是取缓存写入向量库了
                List<VectorData> vectorDataList = convertToVectorData(cachedRepoEmbContentList);
                VectorDataAddParam vectorDataAddParam = VectorDataAddParam.newBuilder()
                        .withCollectonName(new VectorCollectionSchema(repoId))
                        .withVectorDataList(vectorDataList)
                        .build();
                VectorService vectorService = StructuredRepoServiceHelper.getVectorService();
                // The Long IDs are used both in log counts and in the success callback.
                Set<Long> dataIdSet = vectorDataList.stream().map(VectorData::getDataId).collect(Collectors.toSet());
                boolean addSuccess = false;
                String briefForFailure = ResManager.loadKDString("写入向量库异常", "StructuredEmbeddingHandler_6", "ai-gai-core");
                // Default detail for a write that returns false; an exception replaces it with its
                // message at 448.
                String detailedForFailure = ResManager.loadKDString("写入向量库异常", "StructuredEmbeddingHandler_6", "ai-gai-core");
                StopWatch stopWatch = new StopWatch();
                stopWatch.start();
                try {
                    log.info(Constant.RepoSchema.getLogPrefix() + "开始将数据批量存入向量库,repoId:[{}],dataIdSize:[{}],dataSize:[{}]",
                            repoId, dataIdSet.size(), cachedRepoEmbContentList.size());
                    addSuccess = vectorService.batchAddData(vectorDataAddParam);
                } catch (Exception e) {
                    // Stopped here so the error log can show the elapsed time; the isStopped check
                    // at 450 avoids stopping it twice.
                    stopWatch.stop();
                    log.error(Constant.RepoSchema.getLogPrefix() + "将数据批量存入向量库异常,耗时:[{}ms],repoId:[{}],dataIdSize:[{}],dataSize:[{}],param:[{}]",
                            stopWatch.getTime(), repoId, dataIdSet.size(), cachedRepoEmbContentList.size(),
                            JSON.toJSONString(vectorDataAddParam), e);
                    detailedForFailure = e.getMessage();
                }
                if (!stopWatch.isStopped()) {
                    stopWatch.stop();
                }
                // Groups the flushed items by data ID, because updateCachedFieldKeys works on one
                // data ID at a time.
                Map<String, Set<String>> dataIdFieldKeySetMap = Maps.newHashMapWithExpectedSize(newDataSize);
                for (EmbContent embContent : cachedRepoEmbContentList) {
                    String dataId = embContent.getDataId();
                    String fieldKey = embContent.getFieldKey();
                    Set<String> fieldKeySet = dataIdFieldKeySetMap.getOrDefault(dataId, Sets.newHashSetWithExpectedSize(20));
                    fieldKeySet.add(fieldKey);
                    dataIdFieldKeySetMap.put(dataId, fieldKeySet);
                }
                if (addSuccess) {
                    // 2.3.1 更新缓存中剩余需处理的字段
                    dataIdFieldKeySetMap.forEach((dataId, fieldKeySet) -> updateCachedFieldKeys(repoIdStr, dataId, fieldKeySet, 0));
                    log.info(Constant.RepoSchema.getLogPrefix() + "将数据批量存入向量库完成,耗时:[{}ms],repoId:[{}],dataIdSize:[{}],dataSize:[{}],",
                            stopWatch.getTime(), repoId, dataIdSet.size(), cachedRepoEmbContentList.size());
                    // 2.3.2 发起状态回调
                    successDataStatusCallBack(repoId, dataIdSet);
                } else {
                    // Type -1 moves these fields to failed and removes the IDs from the embedding
                    // and toVector maps.
                    dataIdFieldKeySetMap.forEach((dataId, fieldKeySet) -> updateCachedFieldKeys(repoIdStr, dataId, fieldKeySet, -1));
                    log.error(Constant.RepoSchema.getLogPrefix() + "将数据批量存入向量库失败,耗时:[{}ms],repoId:[{}],dataIdSize:[{}],dataSize:[{}],param:[{}]",
                            stopWatch.getTime(), repoId, dataIdSet.size(), cachedRepoEmbContentList.size(),
                            JSON.toJSONString(vectorDataAddParam));
                    Set<String> failedDataIdSet = dataIdFieldKeySetMap.keySet();
                    failedDataStatusCallBack(repoId, failedDataIdSet, briefForFailure, detailedForFailure);
                }
            }
        }
    }

    /**
     * 更新缓存中的已完成字段、待存入向量库字段
     *
     * @param updateType -1 处理失败，0 已存入向量库，1 Embedding完成
     */
    public static EmbDataCacheDTO updateCachedFieldKeys(String repoIdStr, String dataId, Set<String> finishedFieldKeySet, int updateType) {
        EmbDataCacheDTO cachedDataInfo;
        synchronized (DATA_LOCK) {
            // A missing repository entry throws KDBizException here.
            cachedDataInfo = readRepoDataCache(repoIdStr);
            Set<String> successDataIdSet = cachedDataInfo.getSuccessDataIdSet();
            Map<String, Set<String>> embeddingDataFieldMap = cachedDataInfo.getEmbeddingDataFieldMap();
            Map<String, Set<String>> toVectorDataFieldMap = cachedDataInfo.getToVectorDataFieldMap();
            Map<String, Set<String>> failedDataFieldMap = cachedDataInfo.getFailedDataFieldMap();
            // 获取map的值，没有值就生成个set
            Set<String> embeddingFieldKeySet = embeddingDataFieldMap.computeIfAbsent(dataId, k -> Sets.newHashSetWithExpectedSize(16));
            Set<String> toVectorFieldKeySet = toVectorDataFieldMap.computeIfAbsent(dataId, k -> Sets.newHashSetWithExpectedSize(16));
            Set<String> failedFieldKeySet = failedDataFieldMap.computeIfAbsent(dataId, k -> Sets.newHashSetWithExpectedSize(16));
            Set<String> toRemoveFieldKeySet = Sets.newHashSet();
            Set<String> toAddFieldKeySet = Sets.newHashSet();
            String updateTag;
            switch (updateType) {
                // 处理失败
                case -1:
                    updateTag = ResManager.loadKDString("处理失败", "StructuredEmbeddingHandler_7", "ai-gai-core") + "";
                    // The failed set is the live one in the map, so adding finished keys to it at
                    // 548 updates the cached DTO.
                    toAddFieldKeySet = failedFieldKeySet;
                    // 从其余map中将该obj拿走
                    embeddingDataFieldMap.remove(dataId);
                    toVectorDataFieldMap.remove(dataId);
                    break;
                case 0:
                    // 处理成功
                    updateTag = ResManager.loadKDString("处理成功", "StructuredEmbeddingHandler_8", "ai-gai-core") + "";
                    // Removing from this live set updates the cache, although the whole entry is
                    // dropped at 540 anyway.
                    toRemoveFieldKeySet = toVectorFieldKeySet;
                    break;
                case 1:
                    // Embedding完成
                    updateTag = ResManager.loadKDString("Embedding完成,等待存入向量库", "StructuredEmbeddingHandler_9", "ai-gai-core") + "";
                    // The embedding set shrinks and the toVector set grows by the same keys, so
                    // each field is pending in one place only.
                    toRemoveFieldKeySet = embeddingFieldKeySet;
                    toAddFieldKeySet = toVectorFieldKeySet;
                    break;
                default:
                    log.error(Constant.RepoSchema.getLogPrefix() + "类型错误,updateType:[{}],repoId:[{}],dataId:[{}],finished:[{}]", updateType, repoIdStr, dataId, finishedFieldKeySet);
                    // Any other type is rejected before the cache is written.
                    throw new RuntimeException();
            }
            log.info(Constant.RepoSchema.getLogPrefix() + updateTag + ",更新前缓存中的FieldKeys,repoId:[{}],dataId:[{}],finished:[{}],embedding:[{}],toVector:[{}],successDataId:[{}],failed:[{}]",
                    repoIdStr, dataId, finishedFieldKeySet, embeddingFieldKeySet, toVectorFieldKeySet, successDataIdSet, failedFieldKeySet);
            // The subset check only logs; removeAll at 532 runs even when some finished keys were
            // not pending.
            if (updateType >= 0) {
                // finished应是toRemove的子集
                if (CollectionUtils.isEmpty(toRemoveFieldKeySet) || !CollectionUtils.containsAll(toRemoveFieldKeySet, finishedFieldKeySet)) {
                    log.error(Constant.RepoSchema.getLogPrefix() + updateTag + ",toRemove不全包含finished,repoId:[{}],dataId:[{}],toRemove:[{}],finished:[{}]",
                            repoIdStr, dataId, toRemoveFieldKeySet, finishedFieldKeySet);
                }
                toRemoveFieldKeySet.removeAll(finishedFieldKeySet);
                if (CollectionUtils.isEmpty(toRemoveFieldKeySet)) {
                    log.info(Constant.RepoSchema.getLogPrefix() + updateTag + ",一行数据已全部完成,repoId:[{}],dataId:[{}]", repoIdStr, dataId);
                }
            }
            // After this the ID appears only in successDataIdSet, so getRepoEmbeddingCount and the
            // completion checks no longer see it.
            if (updateType == 0) {
                successDataIdSet.add(dataId);
                embeddingDataFieldMap.remove(dataId);
                toVectorDataFieldMap.remove(dataId);
                failedDataFieldMap.remove(dataId);
            } else {
                // toAdd不应已包含finished
                if (CollectionUtils.containsAny(toAddFieldKeySet, finishedFieldKeySet)) {
                    log.error(Constant.RepoSchema.getLogPrefix() + updateTag + ",toAdd已包含finished,repoId:[{}],dataId:[{}],toAdd:[{}],finished:[{}]",
                            repoIdStr, dataId, toAddFieldKeySet, finishedFieldKeySet);
                }
                toAddFieldKeySet.addAll(finishedFieldKeySet);
            }
            writeRepoDataCache(repoIdStr, cachedDataInfo);
        }
        return cachedDataInfo;
    }

    /**
     * Sums the field keys still embedding across all data IDs. For example, {d1:{a,b}, d2:{}}
     * gives 2, so empty sets left by updateCachedFieldKeys count as zero.
     */
    public static long getRepoEmbeddingCount(EmbDataCacheDTO dataCacheDTO) {
        AtomicLong processingCount = new AtomicLong(0L);
        Map<String, Set<String>> embeddingDataFieldMap = dataCacheDTO.getEmbeddingDataFieldMap();
        embeddingDataFieldMap.forEach((dataId, fieldSet) -> processingCount.set(processingCount.get() + fieldSet.size()));
        return processingCount.get();
    }

    /**
     * Reads the repository number from the repository's schema for the status callbacks.
     */
    private static String getRepoNumberByRepoId(Long repoId) {
        IKnowledgeRepoService repoService = KnowledgeRepoServiceHelper.getRepoService();
        RepoSchemaDTO schema = repoService.getSchemaByRepoId(repoId);
        return schema.getRepoNumber();
    }


    /**
     * Parses each data ID with Long.valueOf and keeps the field key, field name and vector for
     * each content, in the same order.
     */
    public static List<VectorData> convertToVectorData(List<EmbContent> embContentList) {
        List<VectorData> dataList = Lists.newArrayListWithExpectedSize(embContentList.size());
        for (EmbContent content : embContentList) {
            VectorData vectorData = new VectorData(Long.valueOf(content.getDataId()), content.getFieldKey(), content.getFieldName(), content.getVectors());
            dataList.add(vectorData);
        }
        return dataList;
    }

    //region 缓存接口

    /**
     * 读取task缓存
     */
    public static EmbTaskDTO readTaskCache(String taskId) {
        EmbTaskDTO cachedTaskInfo = readCache(taskId, TASK_CACHE + taskId, EmbTaskDTO.class);
        if (cachedTaskInfo == null) {
            log.error(Constant.RepoSchema.getLogPrefix() + "读缓存,未读取到任务信息,taskId:[{}]", taskId);
        } else {
            log.debug(Constant.RepoSchema.getLogPrefix() + "读缓存,读取到任务信息,taskId:[{}],taskInfo:[{}]", taskId, cachedTaskInfo);
        }
        return cachedTaskInfo;
    }


    /**
     * 写入task缓存
     */
    public static void writeTaskCache(EmbTaskDTO embTaskDTO) {
        synchronized (TASK_LOCK) {
            String taskId = embTaskDTO.getTaskId();
            for (EmbContent content : embTaskDTO.getContentList()) {
                content.setContent(null); // 内容不写入任务缓存
            }
            writeCache(taskId, TASK_CACHE + taskId, embTaskDTO);
            log.info(Constant.RepoSchema.getLogPrefix() + "写缓存,任务信息,repoId:[{}],taskInfo:[{}]", embTaskDTO.getRepoId(), embTaskDTO);
        }
    }

    /**
     * task缓存使用后移除
     */
    public static void removeTaskAndDataCache(String repoIdStr, String taskId) {
        synchronized (DATA_LOCK) {
            EmbDataCacheDTO dataCacheDTO = readRepoDataCache(repoIdStr);
            Map<String, Set<String>> embeddingTaskDataMap = dataCacheDTO.getEmbeddingTaskDataMap();
            embeddingTaskDataMap.remove(taskId);
            if (embeddingTaskDataMap.isEmpty()) {
                log.info(Constant.RepoSchema.getLogPrefix() + "知识库Embedding异步任务全部处理完成,repoId:[{}]", repoIdStr);
                Map<String, Set<String>> embeddingDataFieldMap = dataCacheDTO.getEmbeddingDataFieldMap();
                Map<String, Set<String>> toVectorDataFieldMap = dataCacheDTO.getToVectorDataFieldMap();
                Set<String> allDataIdSet = dataCacheDTO.getAllDataIdSet();
                Set<String> successDataIdSet = dataCacheDTO.getSuccessDataIdSet();
                Map<String, Set<String>> failedDataFieldMap = dataCacheDTO.getFailedDataFieldMap();
                // Failed fields do not block removal, so a repository whose remaining rows all
                // failed is cleared here.
                if (embeddingDataFieldMap.isEmpty() && toVectorDataFieldMap.isEmpty()) {
                    log.info(Constant.RepoSchema.getLogPrefix() + "知识库没有还未处理完成的数据,repoId:[{}],allDataSize:[{}],successDataSize:[{}],failedSize:[{}]", repoIdStr, allDataIdSet.size(), successDataIdSet.size(), failedDataFieldMap.size());
                    removeRepoDataCache(repoIdStr);
                } else {
                    log.warn(Constant.RepoSchema.getLogPrefix() + "知识库还有未处理完成的数据,repoId:[{}],embeddingDataFieldMap:[{}],toVectorDataFieldMap:[{}],allDataSize:[{}],successDataSize:[{}],failedSize:[{}]",
                            repoIdStr, embeddingDataFieldMap, toVectorDataFieldMap, allDataIdSet.size(), successDataIdSet.size(), failedDataFieldMap.size());
                    writeRepoDataCache(repoIdStr, dataCacheDTO);
                }
            } else {
                log.info(Constant.RepoSchema.getLogPrefix() + "知识库Embedding异步任务还未全部处理完成,repoId:[{}],embeddingTask:[{}]",
                        repoIdStr, embeddingTaskDataMap);
                writeRepoDataCache(repoIdStr, dataCacheDTO);
            }
        }
        removeTaskCache(taskId);
    }


    /**
     * task缓存使用后移除
     */
    public static void removeTaskCache(String taskId) {
        synchronized (TASK_LOCK) {
            log.info(Constant.RepoSchema.getLogPrefix() + "删缓存,任务信息,taskId:[{}]", taskId);
            removeCache(taskId, TASK_CACHE + taskId);
        }
    }

    /**
     * 每个知识库都有一份，在每个知识库Embedding完成后对当前知识库的数据做统计
     */
    public static EmbDataCacheDTO readRepoDataCache(String repoIdStr) {
        return readRepoDataCache(repoIdStr, false);
    }

    /**
     * 每个知识库都有一份，在每个知识库Embedding完成后对当前知识库的数据做统计
     */
    public static EmbDataCacheDTO readRepoDataCache(String repoIdStr, boolean maybeFirst) {
        EmbDataCacheDTO dataCacheDTO = readCache(repoIdStr, DATA_CACHE + repoIdStr, EmbDataCacheDTO.class);
        if (dataCacheDTO == null) {
            if (!maybeFirst) {
                log.error(Constant.RepoSchema.getLogPrefix() + "读缓存,未读取到知识库对应的数据,repoId:[{}]", repoIdStr);
                throw new KDBizException(ResManager.loadKDString("缓存中未读取到知识库对应的数据", "StructuredEmbeddingHandler_10", "ai-gai-core"));
            }
        } else {
            log.debug(Constant.RepoSchema.getLogPrefix() + "读缓存,知识库对应的数据,repoId:[{}],dataInfo:[{}]", repoIdStr, dataCacheDTO);
        }
        return dataCacheDTO;
    }

    /**
     * 每个知识库都有一份，在每个知识库Embedding完成后对当前知识库的数据做统计
     */
    public static void writeRepoDataCache(String repoIdStr, EmbDataCacheDTO dataCacheDTO) {
        synchronized (DATA_LOCK) {
            log.info(Constant.RepoSchema.getLogPrefix() + "写缓存,知识库对应的数据,repoId:[{}],dataInfo:[{}]", repoIdStr, dataCacheDTO);
            writeCache(repoIdStr, DATA_CACHE + repoIdStr, dataCacheDTO);
        }
    }

    /**
     * 每个知识库都有一份，在每个知识库Embedding完成后对当前知识库的数据做统计
     * 接口调用缓存使用后移除
     */
    public static void removeRepoDataCache(String repoIdStr) {
        synchronized (DATA_LOCK) {
            log.info(Constant.RepoSchema.getLogPrefix() + "删缓存,知识库对应的数据,repoId:[{}]", repoIdStr);
            removeCache(repoIdStr, DATA_CACHE + repoIdStr);
        }
    }

    /**
     * embedding完成准备存向量库的数据
     */
    public static List<EmbContent> readRepoEmbContentCache(String repoIdStr) {
        JSONArray cachedJsonArr = readCache(repoIdStr, REPO_EMB_CACHE + repoIdStr, JSONArray.class);
        if (cachedJsonArr == null) {
            return Lists.newArrayList();
        }
        return cachedJsonArr.toJavaList(EmbContent.class);
    }

    /**
     * embedding完成准备存向量库的数据
     */
    public static void writeRepoEmbContentCache(String repoIdStr, List<EmbContent> embContentList) {
        synchronized (REPO_EMB_LOCK) {
            Set<String> dataIdSet = embContentList.stream().map(EmbContent::getDataId).collect(Collectors.toSet());
            log.info(Constant.RepoSchema.getLogPrefix() + "写缓存,准备批量存向量库的数据,repoId:[{}],dataIdSet:[{}]", repoIdStr, dataIdSet);
            writeCache(repoIdStr, REPO_EMB_CACHE + repoIdStr, embContentList);
        }
    }

    /**
     * embedding完成准备存向量库的数据 缓存使用后移除
     */
    public static void removeRepoEmbContentCache(String repoIdStr) {
        synchronized (REPO_EMB_LOCK) {
            log.info(Constant.RepoSchema.getLogPrefix() + "删缓存,准备批量存向量库的数据,repoId:[{}]", repoIdStr);
            removeCache(repoIdStr, REPO_EMB_CACHE + repoIdStr);
        }
    }

    /**
     * emb完成准备完整存向量库的数据
     */
    public static List<EmbContent> readEmbDataCache(String repoIdStr, String dataId) {
        JSONArray cachedJsonArr = readCache(repoIdStr, REPO_DATA_EMB_CACHE + dataId, JSONArray.class);
        if (cachedJsonArr == null) {
            return Lists.newArrayList();
        }
        return cachedJsonArr.toJavaList(EmbContent.class);
    }

    /**
     * emb完成准备完整存向量库的数据
     */
    public static void writeEmbDataCache(String repoIdStr, String dataId, List<EmbContent> embContentList) {
        synchronized (REPO_DATA_EMB_LOCK) {
            Set<String> dataIdSet = embContentList.stream().map(EmbContent::getDataId).collect(Collectors.toSet());
            log.info(Constant.RepoSchema.getLogPrefix() + "写缓存,emb完成准备完整存向量库的数据,repoId:[{}],dataIdSet:[{}]", repoIdStr, dataIdSet);
            writeCache(repoIdStr, REPO_DATA_EMB_CACHE + dataId, embContentList);
        }
    }

    /**
     * emb完成准备完整存向量库的数据 缓存使用后移除
     */
    public static void removeEmbDataCache(String repoIdStr, String dataId) {
        synchronized (REPO_DATA_EMB_LOCK) {
            log.info(Constant.RepoSchema.getLogPrefix() + "删缓存,emb完成准备完整存向量库的数据,repoId:[{}]", repoIdStr);
            removeCache(repoIdStr, REPO_DATA_EMB_CACHE + dataId);
        }
    }


    // 缓存通用操作

    public static  <T> T readCache(String cacheId, String key, Class<T> clazz) {
        IAppCache cache = EngineCache.getAppCache(cacheId);
        return readCache(cache, key, clazz);
    }

    public static <T> T readCache(IAppCache cache, String key, Class<T> clazz) {
        return cache.get(key, clazz);
    }

    /**
     * Replaces any value already stored under the key in the chosen cache.
     */
    public static void writeCache(String cacheId, String key, Object value) {
        IAppCache cache = EngineCache.getAppCache(cacheId);
        cache.put(key,value);
    }

    public static void writeCache(IAppCache cache, String key, Object value) {
        cache.put(key,value);
    }

    public static void removeCache(String cacheId, String key) {
        IAppCache cache = EngineCache.getAppCache(cacheId);
        cache.remove(key);
    }

    public static void removeCache(IAppCache cache, String key) {
        cache.remove(key);
    }

    //endregion

}
