/*
 * Runs the asynchronous embedding of a file's text chunks into a vector store. process starts an
 * async embedding call and caches the message, without chunk bodies, under "EbTask" plus the
 * returned task id. callback, run when the model answers, reads that message back, parses the
 * vectors, pairs them with the chunk ids, batch-inserts them into the BOS VDB or Milvus store and
 * marks the chunks done. The file's document status is then updated under a distributed lock per
 * tenant, account and file, so callbacks for different batches of one file do this one at a time.
 * Every error path ends in embeddingErrUpdate, which marks repository, chunks and document as
 * failed.
 */
package kd.ai.gai.core.engine.handler;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.domain.llm.base.Result2User;
import kd.ai.gai.core.domain.llm.base.Result4Embedding;
import kd.ai.gai.core.domain.vo.RepoVO;
import kd.ai.gai.core.engine.EngineCache;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.engine.message.EmbeddingMessage;
import kd.ai.gai.core.enuz.VectorMetricType;
import kd.ai.gai.core.rag.milvus.MilvusService;
import kd.ai.gai.core.service.RepoService;
import kd.ai.gai.core.service.embedding.EmbeddingService;
import kd.ai.gai.core.service.embedding.EmbeddingServiceFactory;
import kd.ai.gai.core.service.vdb.VDBServiceManager;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.entity.cache.IAppCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @description: embedding节点模型回调处理
 */
public class EmbeddingHandler {

    private static final Log logger = LogFactory.getLog(EmbeddingHandler.class);

    /**
     * Milliseconds callback waits for the per-file lock before giving up.
     */
    private static final long LOCK_WAIT_TIME = 10000L;

    private static final String LOCK_KEY_PER = "gai_embedding_call_";

    // 模型回调处理
    public static void callback(Result2User result) {

        String taskId = result.getTaskId();

        try {

            // A non-OK model result skips vector parsing and goes straight to failure marking.
            if (!Errors.OK.getCode().equals(result.getCode())) {
                embeddingErrUpdate(result, ResManager.loadKDString("【知识库-Embedding】异步调用结果异常", "EmbeddingHandler_0", "ai-gai-core"));
                return;
            }

            // 从缓存获取对应的消息。
            IAppCache taskCache = EngineCache.getAppCache(taskId);
            String llmParsedMessageString = taskCache.get("EbTask" + taskId, String.class);

            logger.info("【知识库-Embedding】embedding异步调用回调缓存获取，taskId({}),content：{}", taskId, llmParsedMessageString);

            // No cached message for this task means nothing to store, so the callback ends without
            // touching the database.
            if (StringUtils.isEmpty(llmParsedMessageString)) {
                return;
            }

            //消息字符串转换为Message对象
            EmbeddingMessage embeddingMessage = JsonUtil.fromJson(llmParsedMessageString, EmbeddingMessage.class);
            long repoId = embeddingMessage.getRepoId();
            long fileId = embeddingMessage.getFileId();
            //获得向量库相似度度量方式
            RepoVO repoInfo = RepoService.queryRepoMainInfo(repoId);
            // The repository's metric picks both the result parser and the vector store, so
            // vectors are parsed and written under the same metric.
            VectorMetricType vectorMetricType = repoInfo.getVectorMetricType();

            EmbeddingService embeddingService = EmbeddingServiceFactory.getExecutor(embeddingMessage.getLlm(), vectorMetricType);

            Result4Embedding result4Embedding = embeddingService.resultParse(result);
            embeddingMessage.setVectors(result4Embedding.getVectorList());
            //获取文件块ID集合
            List<Long> chunkIds = embeddingMessage.getChunkIds();

            //获取向量集合
            List<List<Float>> vectors = embeddingMessage.getVectors();
            List<Chunk> chunkMilvesList = new ArrayList<>(chunkIds.size());

            //向量和文件块数据一一对应进行封装，批量存储向量库
            for (int i = 0; i < chunkIds.size(); i++) {
                Chunk chunkMilves = new Chunk(chunkIds.get(i), repoId, vectors.get(i));
                chunkMilvesList.add(chunkMilves);
            }

            //向量写入
            if (MilvusService.enableVDB()) {
                logger.debug("【知识库-Embedding】向量数据,BOS-VDB模式 任务批次:{} ,大小:{} ,开始写入", taskId, chunkIds.size());
                VDBServiceManager.getStore(embeddingMessage.getLlm(), vectorMetricType).bachInsert(chunkMilvesList);
            } else {
                logger.debug("【知识库-Embedding】向量数据,任务批次:{} ,大小:{} ,开始写入", taskId, chunkIds.size());
                MilvusService.getExecutor(embeddingMessage.getLlm(), vectorMetricType).bachInsert(chunkMilvesList);
            }

            // One placeholder per chunk: three chunk ids give "where fid in (?,?,?)" with params
            // ["C", id1, id2, id3], the status value first.
            StringBuilder sql = new StringBuilder();
            sql.append("update t_gai_text_chunk set fstatus = ? ");
            sql.append("where fid in (");
            sql.append(String.join(",", Collections.nCopies(chunkMilvesList.size(), "?")));
            sql.append(')');
            Object[] params = new Object[chunkIds.size() + 1];
            params[0] = "C";
            for (int j = 0; j < chunkIds.size(); j++) {
                params[j + 1] = chunkIds.get(j);
            }
            DB.update(DBRoute.of("aidb"), sql.toString(), params);
            logger.info("【知识库-Embedding】向量数据,任务批次:{} 写入成功", taskId);

            RequestContext rc = RequestContext.get();

            // Only callbacks for the same file in the same tenant and account contend for this
            // key.
            String lockKey = LOCK_KEY_PER.concat(rc.getTenantCode()).concat("_").concat(rc.getAccountId()).concat("_").concat(String.valueOf(fileId));
            logger.info(String.format("【GPT-知识库】-文件embedding异步回调任务, 锁Key：%s", lockKey));
            DLock lock = getLock(lockKey);
            // On timeout the vectors and chunk statuses are already written, but the document
            // status update is skipped for this batch.
            if (!lock.tryLock(LOCK_WAIT_TIME)) {
                logger.error(String.format("【知识库-Embedding】embedding异步回调任务,获任务更新权超时，中断本次任务，知识库:%s, FileID: %s ", repoId, fileId));
                return;
            }

            try {
                // 向量写入后，更新文件处理状态/文档数量/向量数量
                RepoService.updateRepoDocStatus(embeddingMessage.getLlm(), repoId, fileId);
            } catch (Exception e) {
                throw e;
            } finally {
                logger.info("【知识库-Embedding】embedding异步回调任务,文件:【{}】，任务批次：【{}】完成, 释放锁：{}", fileId, taskId, lockKey);
                // Released in finally so a failed status update does not keep the lock; the
                // rethrown exception then reaches the outer catch and marks the batch failed.
                lock.unlock();
            }
        } catch (Exception e) {
            String errMsg = ResManager.loadKDString("【知识库-Embedding】callback异常：%1$s", "EmbeddingHandler_1", "ai-gai-core", e.getMessage());
            logger.error(errMsg, e);
            embeddingErrUpdate(result, errMsg);
        }
    }

    private static void embeddingErrUpdate(Result2User result, String exeMsg) {
        String taskId = result.getTaskId();
        // 1.查询文档
        DynamicObject chunkInfo = QueryServiceHelper.queryOne("gai_text_chunk", String.join(",", "repoid", "fileid"), new QFilter[]{new QFilter("taskid", "=", taskId)});
        long repoId = chunkInfo.getLong("repoid");
        long fileId = chunkInfo.getLong("fileid");

        // 2.错误信息
        String resultToJson = SerializationUtils.toJsonString(result);
        String logMsg = String.format("traceId: %s ,errMsg:%s - %s", RequestContext.get().getTraceId(), exeMsg, resultToJson);
        // Capped at 2000 characters before it is written to the document's log column.
        logMsg = logMsg.length() > 2000 ? logMsg.substring(0, 2000) : logMsg;
        logger.error("【知识库-Embedding】模型AICC回调,异常: {}, repoId:{},fileId:{},结果:{}", exeMsg, repoId, fileId, resultToJson);
        // The whole repository is set to status D with a fresh modify time.
        DB.update(DBRoute.of("aidb"), "update t_gai_repo_info set fstatus=?,fmodifytime=? where fid = ?", new Object[]{"D", new Timestamp(System.currentTimeMillis()), repoId});

        // 3.更新Chunk，DB-不存在不抛异常
        DB.update(DBRoute.of("aidb"), "update t_gai_text_chunk set fstatus=?  where ftaskid =? ", new Object[]{"D", taskId});

        // 4.更新单据体信息
        DB.update(DBRoute.of("aidb"), "update t_gai_repo_doc_manage set ffilestatus=? ,flog=? where fentryid=? and ffilestatus not in (?,?,?)", new Object[]{"G", logMsg, fileId, "D", "G", "H"});
    }

    //异步调用embedding服务，缓存任务上下文。
    public static Result2User process(EmbeddingMessage embeddingMessage) {

        // The call always starts with the L2 metric; callback resolves the service again with the
        // repository's own metric to parse the result.
        EmbeddingService embeddingService = EmbeddingServiceFactory.getExecutor(embeddingMessage.getLlm(), VectorMetricType.L2);
        Result2User result2User = embeddingService.embeddingAsync(embeddingMessage);

        // 缓存数据
        String taskId = result2User.getTaskId();
        embeddingMessage.setTaskId(taskId);
        // 缓存前清空文件chunks
        embeddingMessage.setChunks(null);
        IAppCache cache = EngineCache.getAppCache(taskId);
        cache.put("EbTask" + taskId, JsonUtil.messageToJson(embeddingMessage));
        logger.info("【知识库-Embedding】异步调用回调缓存，taskId({}),content：{}", taskId, JsonUtil.messageToJson(embeddingMessage));
        return result2User;
    }

    // 获取锁
    private static DLock getLock(String lockKey) {
        logger.info(String.format("【GPT-知识库】- embedding异步回调任务, 锁Key：%s", lockKey));
        DLock lock = DLock.create(lockKey, String.format("Locker:%s,[GPT-kb]embedding async callback lock", lockKey));
        lock.fastMode();
        return lock;
    }

}
