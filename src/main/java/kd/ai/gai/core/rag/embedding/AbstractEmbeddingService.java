/*
 * Base class for embedding the chunks of one repository file, run under a distributed lock keyed
 * by tenant, account and file id. execute takes the lock, then calls preExecute, the subclass's
 * run and postExecute in order. The EmbeddingModel passed to the constructor is shared state that
 * subclasses use for batching and LLM choice. On any exception the repository gets status D, the
 * file gets status G with a truncated trace message, and every chunk of the file not yet in status
 * C is reset to D. postExecute marks the repository C only once none of its files is left in
 * another status.
 */
package kd.ai.gai.core.rag.embedding;

import java.sql.Timestamp;

import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.code.GaiExceptionUtil;
import kd.ai.gai.core.domain.llm.EmbeddingParam;
import kd.ai.gai.core.enuz.EmbeddingModel;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * embedding 抽象类
 */
public abstract class  AbstractEmbeddingService implements IEmbedding{
    private static Log LOGGER = LogFactory.getLog(AbstractEmbeddingService.class); // 日志工具，用于记录日志、错误等信息
    // chunk 表 查询字段
    protected static final String selectFields = "id,repoid,status,fileid,pageid,taskid,order,content_tag";
    /**
     * Must be non-null, or preExecute rejects the job.
     */
    protected EmbeddingModel embedding;
    private static final long LOCK_WAIT_TIME = 3000;  //获取锁等待时间

    private static final String LOCK_KEY_PER = "gai_embedding_";

    /**
     *  初始化embedding model
     */
    protected AbstractEmbeddingService(EmbeddingModel embedding) {
        this.embedding = embedding;
    }

    /**
     * 任务描述
     */
    protected abstract String desc();

    /**
     * 执行前 参数校验
     */
    @Override
    public boolean preExecute(EmbeddingParam param) {
        LOGGER.info(String.format("【知识库-Embedding】数据embedding开始，param:%s ,",
                SerializationUtils.toJsonString(param)));
        if (param == null || embedding == null) {
            throw new KDBizException(GaiExceptionUtil.buildErr(GaiErrorCode.REPO_EMBEDDING_PARAM_ERR));
        }
        return true;
    }

    /**
     * 执行
     */
    @Override
    public void execute(EmbeddingParam embeddingParam) {
        // Checked before building the lock key, which needs the file id; preExecute checks it
        // again together with the model.
        if (embeddingParam == null) {
            throw new KDBizException(GaiExceptionUtil.buildErr(GaiErrorCode.REPO_EMBEDDING_PARAM_ERR));
        }

        long fileId = embeddingParam.getFileId();
        long repoId = embeddingParam.getRepoId();

        //尝试获取锁
        RequestContext rc = RequestContext.get();
        // Same key scheme as chunking but with the prefix gai_embedding_, so chunking and
        // embedding of one file take different locks.
        String lockKey = LOCK_KEY_PER
                .concat(rc.getTenantCode())
                .concat(rc.getAccountId())
                .concat("_")
                .concat(String.valueOf(fileId));
        LOGGER.info(String.format("【GPT-知识库】-文件Embedding任务, 锁Key：%s", lockKey));
        DLock lock = getLock(lockKey);
        boolean locked = lock.tryLock(LOCK_WAIT_TIME);
        // If the lock is not acquired within LOCK_WAIT_TIME, the job returns without changing any
        // status.
        if (!locked) {
            LOGGER.info(String.format("【知识库-Embedding】embedding任务,获任务执行权失败，中断本次任务，知识库:%s, FileID: %s ", repoId, fileId));
            return;
        }

        try {
            this.preExecute(embeddingParam); //执行前置检查
            this.run(embeddingParam); //执行
            this.postExecute(embeddingParam); //执行后置
        } catch (Exception e) {
            LOGGER.error(String.format("【知识库-Embedding】调用模型,异常:repoId:%s,fileId:%s ,请重试",
                    repoId, fileId), e);

            String logMsg = String.format("traceId: %s ,errorMsg:%s", RequestContext.get().getTraceId(), e.getMessage());
            logMsg = logMsg.length() > 2000 ? logMsg.substring(0, 2000) : logMsg;

            DB.update(DBRoute.of("aidb"),
                    "update t_gai_repo_info set fstatus=?,fmodifytime=? where fid = ?", new Object[]{
                            "D",
                            new Timestamp(System.currentTimeMillis()),
                            repoId});

            DB.update(DBRoute.of("aidb"),
                    "update t_gai_repo_doc_manage set ffilestatus=?,flog=?  where fentryid=?", new Object[]{
                            "G",
                            logMsg,
                            fileId});
            // Chunks already in status C keep their result; the rest are set to D, one of the two
            // statuses the batch service selects, so a later run picks them up again.
            DB.update(DBRoute.of("aidb"),
                    "update t_gai_text_chunk set fstatus=?  where ffileid =? and fstatus !=?", new Object[]{
                            "D",
                            fileId, "C"});
        }finally {
            // desc() lets each subclass name itself in this log line.
            LOGGER.info("【知识库-Embedding】-文件【{}】{}完成, 释放锁：{}", fileId, this.desc(), lockKey);
            lock.unlock();
        }
    }


    /**
     * 执行后 更新知识库状态
     */
    @Override
    public void postExecute(EmbeddingParam embeddingParam) {
        long repoId = embeddingParam.getRepoId();
        // True if the repository has at least one doc_manage entry whose file_status is not C; in
        // that case the repository status is left as it is for a later pass.
        boolean noSuccess = QueryServiceHelper.exists("gai_repo_info",
                new QFilter[] {new QFilter("id", "=", repoId).and(String.format("%s.%s",
                        "doc_manage", "file_status"),
                        "!=", "C")});

        if (noSuccess) {
            LOGGER.info(String.format("【知识库-Embedding】知识库:%s,文件未全完成，待下次更新知识库状态 ", repoId));
        } else {
            DB.update(DBRoute.of("aidb"),
                    "update t_gai_repo_info set fstatus=?,fmodifytime=? where fid = ?", new Object[]{
                            "C",
                            new Timestamp(System.currentTimeMillis()),
                            repoId});
            LOGGER.info(String.format("【知识库-Embedding】知识库:%s,完成 ", repoId));
        }
    }

    /**
     * 执行具体的模型调用动作
     */
    protected abstract void run(EmbeddingParam param);

    /**
     * 获取锁
     */
    private static DLock getLock(String lockKey) {
        LOGGER.info(String.format("【GPT-知识库】-embadding任务, 锁Key：%s", lockKey));
        final DLock lock = DLock.create(lockKey, String.format("loker:%s,GPT-KD Chunk task lock", lockKey));
        lock.fastMode();
        return lock;
    }

}
