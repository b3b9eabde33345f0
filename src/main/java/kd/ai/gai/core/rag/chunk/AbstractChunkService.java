/*
 * Runs one file's chunking job for a knowledge repository under a distributed lock keyed by
 * tenant, account and file id, so the same file is not chunked by two callers at once. execute
 * validates the input, takes the lock, then calls preExecute, the subclass's run and postExecute
 * in that order. Along the way the file row in t_gai_repo_doc_manage moves from status B to F, and
 * an embedding task is queued. Any exception instead marks both the repository and the file with
 * status D and stores a truncated trace message; the lock is released on every path that acquired
 * it.
 */
package kd.ai.gai.core.rag.chunk;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;

import kd.ai.gai.core.Constant;
import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.code.GaiExceptionUtil;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.rag.service.RepoDispatchService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * 知识库-分块-抽象
 */
public abstract class AbstractChunkService implements IChunk {
    private static Log LOGGER = LogFactory.getLog(AbstractChunkService.class);

    /**
     * Maximum wait passed to tryLock; if the lock is still held after it, execute gives up without
     * error.
     */
    private static final long LOCK_WAIT_TIME = 3000;  //获取锁等待时间

    private static final String LOCK_KEY_PER = "gai_chunk_";

    /**
     * 执行前资源检查，包括输入参数
     */
    @Override
    public boolean preExecute(ChunkInput chunkInput) {
        LOGGER.info("【知识库-文件分块】，分块文件信息:{}", SerializationUtils.toJsonString(chunkInput));
        // Throws before the status update, so invalid input never leaves the file row marked as
        // chunking.
        checkData(chunkInput);

        //更新状态为分块中
        long fileId = chunkInput.getFileId();
        DB.update(DBRoute.of("aidb"), "update t_gai_repo_doc_manage set ffilestatus=?  where fentryid=?", new Object[]{"B", fileId});

        return true;
    }

    /**
     * Rejects a null input, a non-positive file id, an empty path, a missing repository config
     * (which postExecute later dereferences for the LLM) and any file type not listed in
     * Constant.RepoInfo.handle_file_type, each with its own error code.
     */
    private void checkData(ChunkInput chunkInput) {
        if (chunkInput == null || chunkInput.getFileId() <= 0 || StringUtils.isEmpty(chunkInput.getFilePath())) {
            throw new KDBizException(GaiExceptionUtil.buildErr(GaiErrorCode.REPO_CHUNK_FILE_ERR));
        }

        if (chunkInput.getRepoConfig() == null) {
            throw new KDBizException(GaiExceptionUtil.buildErr(GaiErrorCode.REPO_EMBEDDING_ERR));
        }

        if (!Arrays.asList(Constant.RepoInfo.handle_file_type).contains(chunkInput.getFileType())) {
            throw new KDBizException(GaiExceptionUtil.buildErr(GaiErrorCode.REPO_CHUNK_FILE_TYPE_ERR));
        }
    }

    /**
     * 执行流程
     */
    @Override
    public void execute(ChunkInput chunkInput) {
        if (chunkInput == null || chunkInput.getFileId() <= 0 || StringUtils.isEmpty(chunkInput.getFilePath())) {
            throw new KDBizException(GaiExceptionUtil.buildErr(GaiErrorCode.REPO_CHUNK_FILE_ERR));
        }
        //根据租户、账套、文件id,对分块任务加锁 , 避免重复执行

        //尝试获取锁
        RequestContext rc = RequestContext.get();
        // With tenant t1, account 100 and file 42 the key becomes gai_chunk_t1100_42, so jobs for
        // different files do not block each other.
        String lockKey = LOCK_KEY_PER
                .concat(rc.getTenantCode())
                .concat(rc.getAccountId())
                .concat("_")
                .concat(String.valueOf(chunkInput.getFileId()));

        LOGGER.info(String.format("【GPT-知识库】-文件分块任务, 锁Key：%s", lockKey));

        DLock lock = getLock(lockKey);
        boolean locked = lock.tryLock(LOCK_WAIT_TIME);
        // Another caller already owns this file's job; returning without touching any status
        // leaves that job's outcome in place.
        if (!locked) {
            LOGGER.info(String.format("【GPT-知识库】分块任务任务,获任务执行权失败，中断本次任务，知识库:%s, FileID: %s ", chunkInput.getRepositoryId(), chunkInput.getFileId()));
            return;
        }

        try {
            // preExecute runs checkData, so the repository config and file type are only checked
            // here, after the lock is held.
            this.preExecute(chunkInput);
            this.run(chunkInput);
            this.postExecute(chunkInput);
        } catch (Exception e) {
            LOGGER.error(String.format("【知识库-chunk】任务，异常 任务信息:%s", JSON.toJSONString(chunkInput)), e);
            // The message is cut to its first 2000 characters before being stored in flog.
            String logMsg = String.format("traceId: %s ,errorMsg:%s", RequestContext.get().getTraceId(), e.getMessage());
            logMsg = logMsg.length() > 2000 ? logMsg.substring(0, 2000) : logMsg;
            DB.update(DBRoute.of("aidb"), "update t_gai_repo_info set fstatus=? where fid = ?", new Object[]{"D", chunkInput.getRepositoryId()});
            DB.update(DBRoute.of("aidb"), "update t_gai_repo_doc_manage set ffilestatus=? ,flog=? where fentryid=?", new Object[]{"D", logMsg, chunkInput.getFileId()});
        }
        finally {
            // Runs after success, after the failure updates, or when those updates themselves
            // throw, so the lock is released in each case.
            LOGGER.info(String.format("【GPT-知识库】-文件【%s】分块任务完成, 释放锁：%s", chunkInput.getFileId(), lockKey));
            lock.unlock();
        }
    }

    /**
     * 后处理流程
     */
    @Override
    public void postExecute(ChunkInput chunkInput) {
        long fileId = chunkInput.getFileId();
        long repoId = chunkInput.getRepositoryId();

        // Relies on checkData having rejected a null repository config.
        LLM llm = chunkInput.getRepoConfig().getRepoChunkOperateConfig().getLlm();

        LOGGER.info(String.format("【知识库-chunk】准备加入 Embedding 任务，repoId:%s", repoId));
        //更新为等待向量入库
        DB.update(DBRoute.of("aidb"), "update t_gai_repo_doc_manage set ffilestatus=? where fentryid=?", new Object[]{"F", fileId});
        //把任务加入向量化队列
        RepoDispatchService.addEmbeddingTask(repoId, llm, fileId);

    }

    /**
     * Subclass hook that performs the actual splitting; it is package-private, so implementations
     * must live in this package, and any exception it throws goes to execute's failure path.
     */
    abstract void run(ChunkInput chunkInput);


    private DLock getLock(String lockKey) {
        final DLock lock = DLock.create(lockKey, String.format("Locker:%s,GPT-KB chunk task lock", lockKey));
        lock.fastMode();
        return lock;
    }
}
