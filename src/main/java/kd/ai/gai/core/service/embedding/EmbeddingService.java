/*
 * Base for model-specific embedding services: it sends texts to the remote "AiccService" through
 * DispatchServiceHelper, either synchronously or asynchronously with a callback, and finds stored
 * chunks by vector. Subclasses supply resultParse, which turns a synchronous reply into vectors,
 * and the text search overloads built on it. The LLM, dimension and metric type given to the
 * constructor are shared by every call. buildEmbeddingParam takes the request dimension from the
 * LLM, and vector search picks its store by LLM and metric type. The async methods return only the
 * task id and status; the named notify methods on "GaiCallBackService" are given in the context
 * for the later result.
 */
package kd.ai.gai.core.service.embedding;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.domain.llm.base.Result2User;
import kd.ai.gai.core.domain.llm.base.Result4Embedding;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.message.EmbeddingMessage;
import kd.ai.gai.core.engine.message.StructuredEmbeddingMessage;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.VectorMetricType;
import kd.ai.gai.core.rag.milvus.MilvusService;
import kd.ai.gai.core.service.ChunkService;
import kd.ai.gai.core.service.llm.LlmService;
import kd.ai.gai.core.service.vdb.VDBServiceManager;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public abstract class EmbeddingService {
    private static final Log logger = LogFactory.getLog(EmbeddingService.class);

    /**
     * Number of nearest chunks returned by the vector search overload that takes no topK.
     */
    private static final int def_topk = 5;
    /**
     * Priority value put in the context of every asynchronous call.
     */
    private static final String AICC_CONTEXT_KEY_PRIORITY_DEF = "10";

    private VectorMetricType metricType;

    private int dimension;

    private LLM llm;

    public EmbeddingService(LLM llm, int dim, VectorMetricType vectorMetricType) {
        setDimension(dim);
        setLlm(llm);
        setMetricType(vectorMetricType);
    }

    /**
     * Synchronous path: the remote call throws on any code other than OK, so resultParse only sees
     * replies that succeeded.
     */
    public Result4Embedding embedding(List<String> chunkTextList) {
        return resultParse(embedding(getLlm(), chunkTextList));
    }

    public VectorMetricType getMetricType() {
        return metricType;
    }

    public void setMetricType(VectorMetricType metricType) {
        this.metricType = metricType;
    }

    /**
     * Subclasses compare this with each returned vector's length, so it must match what the model
     * sends back.
     */
    public int getDimension() {
        return dimension;
    }

    /**
     * Being final, the call from the constructor always runs this body.
     */
    public final void setDimension(int dimension) {
        this.dimension = dimension;
    }

    public LLM getLlm() {
        return llm;
    }

    protected final void setLlm(LLM llm) {
        this.llm = llm;
    }


    /**
     * Must turn the raw synchronous reply into vectors. embedding(List) hands the remote result
     * straight to it.
     */
    public abstract Result4Embedding resultParse(Result2User result2User);

    public abstract List<Chunk> search(List<Long> repoIdList, String ask);

    public abstract List<Chunk> search(List<Long> repoIdList, String ask, int topK);

    public List<Chunk> search(List<Long> repoIdList, List<Float> vectorList) {
        return search(repoIdList, vectorList, def_topk);
    }


    public List<Chunk> search(List<Long> repoIdList, List<Float> vectorList, int topK) {
        // A null or empty vector raises the embedding error before any store is queried.
        if (vectorList == null || vectorList.isEmpty()) {
            logger.error(Errors.getEMBEDDING_ERROR().getMessage());
            throw new KDBizException(Errors.getEMBEDDING_ERROR());
        }
        List<Long> searchIds;
        // When enableVDB() is true the store comes from VDBServiceManager, otherwise from the
        // Milvus executor. Both are chosen by this service's LLM and metric type.
        if (MilvusService.enableVDB()) {
            searchIds = VDBServiceManager.getStore(getLlm(), getMetricType()).searchIds(vectorList, repoIdList, topK);
        } else {
            searchIds = MilvusService.getExecutor(getLlm(), getMetricType())
                    .searchIds(vectorList, repoIdList, topK);
        }
        logger.info("callType{}", searchIds);
        // The matched ids from the store are turned into chunks by ChunkService.
        return ChunkService.getByList(searchIds);
    }

    /**
     * Only the counts that are not null are written. Their map keys serve as both the field list
     * to load and the fields to set on the "aicc_task" record, which is then saved. For example,
     * prompt 12, completion null and total 12 load and set just prompttokens and totaltokens.
     */
    public void updateLlmTaskToken(Long taskId, Long promptTokens, Long completionTokens, Long totalTokens) {
        logger.info("updateLlmTaskToken 更新模型调用任务日志：" + taskId);
        // 构建更新任务
        Map<String, Object> tokenMap = new HashMap<>();
        if (null != promptTokens) {
            logger.info("updateLlmTaskToken 更新模型调用任务：" + taskId + " prompt token消耗：" + promptTokens);
            tokenMap.put("prompttokens", promptTokens);
        }
        if (null != completionTokens) {
            logger.info("updateLlmTaskToken 更新模型调用任务：" + taskId + " completion token消耗：" + completionTokens);
            tokenMap.put("completiontokens", completionTokens);
        }
        if (null != totalTokens) {
            logger.info("updateLlmTaskToken 更新模型调用任务：" + taskId + " total token消耗：" + totalTokens);
            tokenMap.put("totaltokens", totalTokens);
        }
        Set<Map.Entry<String, Object>> entrySet = tokenMap.entrySet();
        // All three counts null: nothing is loaded or saved.
        if (entrySet.isEmpty()) {
            return;
        }
        String fieldName = entrySet.stream().map(e -> e.getKey())
                .collect(Collectors.joining(","));
        DynamicObject taskObject = BusinessDataServiceHelper.loadSingle(taskId, "aicc_task", fieldName);
        for (Map.Entry<String, Object> entry : entrySet) {
            taskObject.set(entry.getKey(), entry.getValue());
        }
        SaveServiceHelper.update(taskObject);
    }


    /**
     * 同步embedding方法。
     *
     * @param llm              模型
     * @param chunkTextList    文本列表
     * @return 同步服务的调用结果
     */
    protected Result2User embedding(LLM llm, List<String> chunkTextList) {
        // The context sets "stream" to false and adds the source code. The request body is the
        // JSON form of buildEmbeddingParam, sent with the LLM's number.
        Map<String, Object> paramList = buildEmbeddingParam(chunkTextList);

        String userName = RequestContext.get().getUserName();
        long start = System.currentTimeMillis();
        Map<String, String> contextMap = new HashMap<>();
        contextMap.put("stream", "false");
        LlmService.addSourceCodeToMap(contextMap);
        logger.info("用户({})开始调用Embedding {} 服务", userName, "syncService", JSON.toJSON(paramList));
        Map<String, String> result =
                (Map<String, String>) DispatchServiceHelper.invokeBizService("ai", "aicc", "AiccService",
                        "syncService",
                        new Object[]{contextMap, llm.getNumber(), JSON.toJSON(paramList).toString()});

        // The reply map supplies "id", "message", "errorCode" and "result". The id is the task id
        // that resultParse later uses to record token use.
        String taskId = result.get("id");
        String errMessage = result.get("message");
        String errorCode = result.get("errorCode");

        logger.info("用户({})开始调用Embedding {} 同步服务执行任务ID:{} ，耗时 {}", userName, "syncService", taskId,
                System.currentTimeMillis() - start);

        // Any errorCode other than OK's, including a missing one, is logged and thrown together
        // with the remote message.
        if (!Errors.OK.getCode().equals(errorCode)) {
            logger.error("调用Embedding {} 异常，同步服务执行结果 {} ", userName, "syncService", JSON.toJSON(result));
            throw new KDBizException(String.format(
                    ResManager.loadKDString("embedding同步接口调用出错(%1$s):%2$s", "EmbeddingService_0", "ai-gai-core"),
                    errorCode, errMessage));
        }

        // "result" holds the raw reply text that resultParse parses.
        return new Result2User(errorCode, errMessage, taskId, result.get("result"));

    }

    /**
     * Sends the same request as the synchronous path. The context also names "embeddingNotify" on
     * "GaiCallBackService" as the callback and adds the default priority, and the call returns at
     * once with the task id.
     */
    public Result2User embeddingAsync(EmbeddingMessage embeddingMessage) {
        LLM llm = embeddingMessage.getLlm();
        List<String> chunkTextList = embeddingMessage.getChunks();
        //判断 AZURE_EMBEDDING_ADA_002 不支持批量操作，如果批量就是报错
        if (llm == LLM.AZURE_EMBEDDING_ADA_002) {
            // For the LLM checked above, two or more texts are rejected before any remote call; an
            // empty list or a single text passes.
            if (chunkTextList.size() > 1) {
                throw new KDBizException(ResManager.loadKDString("AZURE_EMBEDDING_ADA_002 不支持批量操作", "EmbeddingService_1", "ai-gai-core"));
            }
        }
        Map<String, Object> paramList = buildEmbeddingParam(chunkTextList);
        String userName = RequestContext.get().getUserName();
        long start = System.currentTimeMillis();
        Map<String, String> contextMap = new HashMap<>();
        contextMap.put("stream", "false");
        contextMap.put("notify_ms_cloudid", "ai");
        contextMap.put("notify_ms_appid", "gai");
        contextMap.put("notify_ms_service_name", "GaiCallBackService");
        contextMap.put("notify_ms_method_name", "embeddingNotify");
        contextMap.put("priority", AICC_CONTEXT_KEY_PRIORITY_DEF);
        LlmService.addSourceCodeToMap(contextMap);
        logger.info("用户({})开始调用Embedding {} 服务", userName, "asyncService", JSON.toJSON(paramList));
        Map<String, String> result = (Map<String, String>) DispatchServiceHelper.invokeBizService("ai", "aicc",
                "AiccService", "asyncService",
                new Object[]{contextMap, llm.getNumber(), JSON.toJSON(paramList).toString()});

        logger.info("用户({})开始调用Embedding {} 异步服务执行结果 {} ，耗时 {}", userName, "asyncService", JSON.toJSON(result),
                (System.currentTimeMillis() - start));

        String taskId = result.get("id");
        String errMessage = result.get("message");
        String errorCode = result.get("errorCode");

        // A code other than OK throws with the remote code and message. Unlike the synchronous
        // path, it is not logged at error level first.
        if (!Errors.OK.getCode().equals(errorCode)) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("embedding异步接口调用出错(%1$s):%2$s", "EmbeddingService_2", "ai-gai-core"),
                    errorCode, errMessage));
        }

        return new Result2User(errorCode, errMessage, taskId, result.get("result"));
    }

    //进一步处理数据结构的化模型
    public Result2User embeddingStructuredAsync(StructuredEmbeddingMessage embeddingMessage) {
        LLM llm = embeddingMessage.getLlm();
        List<StructuredEmbeddingMessage.StructuredContent> contents = embeddingMessage.getContents();
        List<String> chunkTextList = contents.stream()
                .map(StructuredEmbeddingMessage.StructuredContent::getContent)
                .collect(Collectors.toList());
        //判断 AZURE_EMBEDDING_ADA_002 不支持批量操作，如果批量就是报错
        if (llm == LLM.AZURE_EMBEDDING_ADA_002) {
            if (chunkTextList.size() > 1) {
                throw new KDBizException(ResManager.loadKDString("AZURE_EMBEDDING_ADA_002 不支持批量操作", "EmbeddingService_1", "ai-gai-core"));
            }
        }
        // The request dimension comes from this service's own LLM, not from the message's LLM that
        // is sent as the model number.
        Map<String, Object> paramList = buildEmbeddingParam(chunkTextList);
        String userName = RequestContext.get().getUserName();
        long start = System.currentTimeMillis();
        Map<String, String> contextMap = new HashMap<>();
        contextMap.put("stream", "false");
        contextMap.put("notify_ms_cloudid", "ai");
        contextMap.put("notify_ms_appid", "gai");
        contextMap.put("notify_ms_service_name", "GaiCallBackService");
        contextMap.put("notify_ms_method_name", "embeddingStructuredNotify");
        contextMap.put("priority", AICC_CONTEXT_KEY_PRIORITY_DEF);
        LlmService.addSourceCodeToMap(contextMap);
        logger.info("用户({})开始调用Embedding {} 服务", userName, "asyncService", JSON.toJSON(paramList));
        Map<String, String> result = (Map<String, String>) DispatchServiceHelper.invokeBizService("ai", "aicc",
                "AiccService", "asyncService",
                new Object[]{contextMap, llm.getNumber(), JSON.toJSON(paramList).toString()});

        logger.info("用户({})开始调用Embedding {} 异步服务执行结果 {} ，耗时 {}", userName, "asyncService", JSON.toJSON(result),
                (System.currentTimeMillis() - start));

        String taskId = result.get("id");
        String errMessage = result.get("message");
        String errorCode = result.get("errorCode");

        if (!Errors.OK.getCode().equals(errorCode)) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("embedding异步接口调用出错(%1$s):%2$s", "EmbeddingService_2", "ai-gai-core"),
                    errorCode, errMessage));
        }

        return new Result2User(errorCode, errMessage, taskId, result.get("result"));
    }

    /**
     * Same request as the message-based variant, but it takes ready-made texts and the LLM
     * directly. Again, buildEmbeddingParam reads this service's LLM field, not this argument.
     */
    public Result2User embeddingStructuredAsync(LLM llm, List<String> batchContentTextList) {
        //判断 AZURE_EMBEDDING_ADA_002 不支持批量操作，如果批量就是报错
        if (llm == LLM.AZURE_EMBEDDING_ADA_002) {
            if (batchContentTextList.size() > 1) {
                throw new KDBizException(ResManager.loadKDString("AZURE_EMBEDDING_ADA_002 不支持批量操作", "EmbeddingService_1", "ai-gai-core"));
            }
        }
        Map<String, Object> paramList = buildEmbeddingParam(batchContentTextList);
        String userName = RequestContext.get().getUserName();
        long start = System.currentTimeMillis();
        Map<String, String> contextMap = new HashMap<>();
        contextMap.put("stream", "false");
        contextMap.put("notify_ms_cloudid", "ai");
        contextMap.put("notify_ms_appid", "gai");
        contextMap.put("notify_ms_service_name", "GaiCallBackService");
        contextMap.put("notify_ms_method_name", "embeddingStructuredNotify");
        contextMap.put("priority", AICC_CONTEXT_KEY_PRIORITY_DEF);
        LlmService.addSourceCodeToMap(contextMap);
        logger.info("用户({})开始调用Embedding {} 服务", userName, "asyncService", JSON.toJSON(paramList));
        // Calls the asynchronous entry of "AiccService", so the reply holds the task id and
        // status, not vectors.
        Map<String, String> result = (Map<String, String>) DispatchServiceHelper.invokeBizService("ai", "aicc",
                "AiccService", "asyncService",
                new Object[]{contextMap, llm.getNumber(), JSON.toJSON(paramList).toString()});

        logger.info("用户({})开始调用Embedding {} 异步服务执行结果 {} ，耗时 {}", userName, "asyncService", JSON.toJSON(result),
                (System.currentTimeMillis() - start));

        String taskId = result.get("id");
        String errMessage = result.get("message");
        String errorCode = result.get("errorCode");

        // A code other than OK throws with the remote code and message, so callers only get a task
        // id for accepted requests.
        if (!Errors.OK.getCode().equals(errorCode)) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("embedding异步接口调用出错(%1$s):%2$s", "EmbeddingService_2", "ai-gai-core"),
                    errorCode, errMessage));
        }

        return new Result2User(errorCode, errMessage, taskId, result.get("result"));
    }

    /**
     * Builds the body as {"input": texts}. The two TEXT_EMBEDDING_V4 constants add "dimension"
     * 1536 or 2048, and every other LLM sends no dimension. The switch reads the service's llm
     * field, so a null field throws NullPointerException here.
     */
    protected Map<String, Object> buildEmbeddingParam(List<String> chunkTextList) {
        Map<String, Object> paramList = new HashMap<>();
        paramList.put("input", chunkTextList);
        switch (llm) {
            case TEXT_EMBEDDING_V4_1536:
                paramList.put("dimension", 1536);
                break;
            case TEXT_EMBEDDING_V4_2048:
                paramList.put("dimension", 2048);
                break;
            default:
                break;
        }
        return paramList;
    }

}
