/*
 * Schedules chunking and embedding work for a knowledge repository onto two separate thread pools.
 * dispatchTask loads the repository record and builds a chunk configuration from its strategy and
 * model. It then uses the repository status and each file's status to queue chunk tasks, re-queue
 * embedding tasks, or delete old chunks before chunking again. Status changes are written directly
 * to the aidb tables: a file moves to F before its embedding task is queued, and a failed
 * submission marks the repository D and the file D or G. Each task carries the caller's trace id
 * and binds it again on the worker thread.
 */
package kd.ai.gai.core.rag.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.ai.gai.core.domain.llm.EmbeddingParam;
import kd.ai.gai.core.enuz.EmbeddingModel;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.repo.RepoChunkDataPreRule;
import kd.ai.gai.core.enuz.repo.RepoChunkEmbeddingRule;
import kd.ai.gai.core.enuz.repo.RepoChunkIdentifierType;
import kd.ai.gai.core.enuz.repo.RepoChunkStrategy;
import kd.ai.gai.core.enuz.repo.RepoPreIdentifierRule;
import kd.ai.gai.core.enuz.repo.RepoSourceType;
import kd.ai.gai.core.rag.RepoChunkOperateConfig;
import kd.ai.gai.core.rag.RepoConfig;
import kd.ai.gai.core.rag.chunk.ChunkInput;
import kd.ai.gai.core.rag.chunk.ChunkServiceImpl;
import kd.ai.gai.core.rag.embedding.EmbeddingExeServiceFactory;
import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextThreadBinder;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.WaitingRejectedHandler;
import kd.bos.threads.impl.ThreadPoolImpl;
import kd.bos.util.StringUtils;

/**
 * 知识库分块及向量化任务调度服务
 */
public class RepoDispatchService {

    private static Log LOGGER = LogFactory.getLog(RepoDispatchService.class);

    /**
     * 线程池名称
     */
    private static final String CHUNK_POOL_NAME = "ai-gai-pool-repo-chunk";

    /**
     * Thread-name prefix for the embedding pool; worker threads are named with this prefix plus a
     * running number.
     */
    private static final String EMBEDDING_POOL_NAME = "ai-gai-pool-repo-embedding";

    /**
     * 线程池最大值
     */
    private static final int POOL_MAX_SIZE = 10;

    /**
     * 线程池核心值
     */
    private static final int POOL_CORE_SIZE = 3;

    /**
     * 线程空闲时间
     */
    private static final long KEEP_ALIVE_LIVE = 5L;

    /**
     * 队列任务数
     */
    private static final int MAX_FIX_QUEUESIZE = 1000000;

    /**
     * 线程池执行器实例的创建
     */
    private static ExecutorService CHUNK_ES = createFixedThreadPool(CHUNK_POOL_NAME);

    private static ExecutorService EMBEDDING_ES = createFixedThreadPool(EMBEDDING_POOL_NAME);

    /**
     * Each pool wraps its own executor, so chunk tasks and embedding tasks never share worker
     * threads; execute is given the submitting thread's RequestContext along with each task.
     */
    private static ThreadPool REPO_CHUNK_POOL = new ThreadPoolImpl(CHUNK_ES, null, aBoolean -> {});

    private static ThreadPool REPO_EMBEDDING_POOL = new ThreadPoolImpl(EMBEDDING_ES, null, aBoolean -> {});

    /**
     * Text written to flog when dispatchTask resets progress to 0 for files in status G, D or H.
     */
    private static final String run_msg = "running";

    /**
     * 线程池创建
     */
    private static ExecutorService createFixedThreadPool(String poolName) {
        // ThreadPoolExecutor starts threads beyond the 3 core ones only after the queue is full,
        // and this queue holds up to 1,000,000 tasks. In practice each pool therefore runs 3
        // threads until that many tasks are waiting; tasks that still do not fit go to
        // WaitingRejectedHandler.
        LinkedBlockingQueue queue = new LinkedBlockingQueue(MAX_FIX_QUEUESIZE);
        ThreadPoolExecutor executor = new ThreadPoolExecutor(POOL_CORE_SIZE, POOL_MAX_SIZE,
                KEEP_ALIVE_LIVE, TimeUnit.MINUTES, queue, new ThreadFactory() {
            // One counter per pool, so names run ai-gai-pool-repo-chunk-1, -2 and so on,
            // independently of the embedding pool.
            private AtomicInteger atomicInteger = new AtomicInteger(0);

            @Override
            public Thread newThread(Runnable runnable) {
                return new Thread(runnable, poolName + "-" + atomicInteger.incrementAndGet());
            }
        }, new WaitingRejectedHandler());
        // The wrapped executor, not the raw ThreadPoolExecutor, is what the ThreadPoolImpl
        // wrappers submit to.
        return ThreadLifeCycleManager.wrapExecutorService(executor);
    }

    /**
     * 执行器调度
     * 根据知识库及文件状态校验任务是否需要执行
     * 任务需要执行，添加入队列
     */
    public static boolean dispatchTask(long repoId) {
        LOGGER.info("【GPT-知识库】启动分块任务 ai-gai-pool-repo");
        try {
            // A missing repository record skips all work but still returns true; false comes only
            // from an exception reaching the outer catch.
            DynamicObject repoInfo = BusinessDataServiceHelper.loadSingle(repoId, "gai_repo_info");
            if (Objects.nonNull(repoInfo)) {
                String repoStatus = repoInfo.getString("status");

                String indexMethod = repoInfo.getString("index_method");

                String strategy = repoInfo.getString("chunk_strategy");

                RepoChunkStrategy chunkStrategy = RepoChunkStrategy.parse(strategy);

                // The model from index_method together with the chunk strategy selects the
                // embedding rule, and the same llm is later handed to every embedding task queued
                // here.
                LLM llm = LLM.parse(indexMethod);
                RepoChunkEmbeddingRule splitRule = RepoChunkEmbeddingRule.parse(llm, chunkStrategy);
                RepoChunkOperateConfig repoChunkOperateConfig;
                // Only the IDENTIFIER strategy reads the identifier fields; for any other
                // identifiertype value than 1 or 2 the config comes back null and that null is
                // passed into each chunk task.
                if (chunkStrategy == RepoChunkStrategy.IDENTIFIER) {
                    repoChunkOperateConfig = identifierStrategyMethod(repoInfo, splitRule);
                } else {
                    repoChunkOperateConfig = new RepoChunkOperateConfig(splitRule);
                }
                DynamicObjectCollection docs = repoInfo.getDynamicObjectCollection("doc_manage");
                // Switching on a null status throws NullPointerException, which the outer catch
                // logs before returning false.
                switch (repoStatus) {
                    // New repository: every entry in doc_manage gets a chunk task whatever its own
                    // file status is; a null or empty collection queues nothing.
                    case "A":
                        if (Objects.nonNull(docs) && docs.size() > 0) {
                            LOGGER.info("【GPT-知识库】新建库，repoId:{},加入执行任务:{}", repoId, docs.size());
                            docs.forEach(
                                    doc -> addChunkTask(repoId, repoChunkOperateConfig, doc)
                            );
                        }
                        break;
                    // Repository already running: nothing is queued.
                    case "B":
                        LOGGER.info("【GPT-知识库】repoId:{},任务运行中", repoId);
                        break;
                    // Each file is handled by its own status, and statuses not listed below are
                    // skipped without a log line; a null doc_manage here throws and ends in the
                    // outer catch.
                    case "C":
                    case "D":
                        LOGGER.info(String.format("【GPT-知识库】repoId:%s，重新分配任务", repoId));
                        for (DynamicObject doc : docs) {
                            long fileId = (long) doc.getPkValue();
                            String fileStatus = doc.getString("file_status");
                            switch (fileStatus) {
                                case "A":
                                    addChunkTask(repoId, repoChunkOperateConfig, doc);
                                    break;
                                //重新添加向量化任务
                                case "G":
                                case "K":
                                    // Re-queues only the embedding step for this file and leaves
                                    // its chunk rows as they are.
                                    excEmbeddingTask(repoId, llm, fileId);
                                    break;
                                //清除原分块数据，添加新任务
                                case "D":
                                case "H":
                                    // Deletes the file's rows in t_gai_text_chunk and resets it to
                                    // A before chunking it again.
                                    clearOldChunkAddNew(repoId, repoChunkOperateConfig, doc, fileId);
                                    break;
                                case "B":
                                case "I":
                                case "F":
                                    LOGGER.info("【GPT-知识库】repoId:{},文件:{},任务处于运行中，不加入执行任务队列", repoId, fileId);
                                    break;
                            }
                        }
                        //重置指定状态文件的进度及日志
                        DB.update(DBRoute.of("aidb"), "update t_gai_repo_doc_manage set fprogress=?,flog=?  where fid=? and ffilestatus in (?,?,?)",
                                new Object[]{0.00f, run_msg, repoId, "G", "D", "H"});
                        break;
                    default:
                        LOGGER.info(String.format("【GPT-知识库】repoId:%s,数据状态未知：%s", repoId, repoStatus));
                        break;
                }
                LOGGER.info("【GPT-知识库】启动分块任务-正在更新任务中 ai-gai-pool-repo");
            }
            return true;
        } catch (Exception e) {
            LOGGER.error("【GPT-知识库】启动分块任务-任务启动失败 ai-gai-pool-repo 执行器，异常信息：{}", e.getMessage(), e);
            return false;
        }
    }

    /**
     * 标识策略设置
     */
    private static RepoChunkOperateConfig identifierStrategyMethod(DynamicObject repoInfo, RepoChunkEmbeddingRule splitRule) {
        // maxlength is read for the identifier strategy only; other strategies build a config from
        // the split rule alone.
        int maxlength = repoInfo.getInt("chunk_maxlength");
        RepoChunkIdentifierType identifierType = null;
        String identifierContent = "";
        List<RepoChunkDataPreRule> preDataRule = new ArrayList<>();
        // Pre-processing rules are appended in this order, REPLACE_CONTINUOUS then DELETEURL, each
        // only when its checkbox is set; with neither checked the list is empty.
        if (repoInfo.getBoolean("checkbox_replacesymbol")) {
            preDataRule.add(RepoChunkDataPreRule.REPLACE_CONTINUOUS);
        }
        if (repoInfo.getBoolean("checkbox_deleteurl")) {
            preDataRule.add(RepoChunkDataPreRule.DELETEURL);
        }

        // Type 1 maps the preset combo value through RepoPreIdentifierRule to an identifier type;
        // type 2 uses the custom text with type CUSTOM.
        int type = repoInfo.getInt("identifiertype");
        if (type == 1) {
            String mark = repoInfo.getString("combo_presetidentifier");
            String identifier = RepoPreIdentifierRule.forVal(mark);
            identifierType = RepoChunkIdentifierType.parse(identifier);
            return new RepoChunkOperateConfig(splitRule, maxlength, identifierType, preDataRule);
        } else if (type == 2) {
            identifierContent = repoInfo.getString("text_customidentifier");
            identifierType = RepoChunkIdentifierType.CUSTOM;
            return new RepoChunkOperateConfig(splitRule, maxlength, identifierType, identifierContent, preDataRule);
        }
        // Reached for any identifiertype other than 1 or 2, including an unset value.
        return null;
    }

    /**
     * 执行向量化任务,更新文件状态为F(运行中)
     * 添加任务到线程堆
     */
    private static void excEmbeddingTask(long repoId, LLM llm, long fileId) {
        // F is written before queueing, so a later dispatchTask or addEmbeddingTaskByDB sees the
        // file as running and skips it. If queueing then fails, addEmbeddingTask overwrites F with
        // G.
        DB.update(DBRoute.of("aidb"), "update t_gai_repo_doc_manage set ffilestatus=?  where fentryid=?", new Object[]{"F", fileId});
        addEmbeddingTask(repoId, llm, fileId);
    }

    /**
     * 清理原数据
     * 添加任务到线程堆
     */
    private static void clearOldChunkAddNew(long repoId, RepoChunkOperateConfig repoChunkOperateConfig, DynamicObject doc, long fileId) {
        // Both updates finish before the task is queued, so the new chunking run starts with no
        // earlier rows for this file in t_gai_text_chunk and with the file in status A.
        DB.update(DBRoute.of("aidb"), "update t_gai_repo_doc_manage set ffilestatus=?  where fentryid=?", new Object[]{"A", fileId});
        DB.update(DBRoute.of("aidb"), "delete t_gai_text_chunk where ffileid =?", new Object[]{fileId});
        addChunkTask(repoId, repoChunkOperateConfig, doc);
    }

    /**
     * 执行分块任务
     * 添加任务到线程堆，启动失败时知识库及文件状态置为D
     */
    private static boolean addChunkTask(long repoId, RepoChunkOperateConfig repoChunkOperateConfig, DynamicObject doc) {
        String filePath = doc.getString("file_path");
        String fileType = doc.getString("file_type");
        String fileSource = doc.getString("file_source");
        long fileId = (long) doc.getPkValue();
        // Any exception while building the input or submitting it marks the repository D and this
        // file D and returns false; dispatchTask does not look at that return value.
        try {
            LOGGER.info(String.format("【GPT-知识库】加入分块任务-开始 repoId: %s,fileId:%s", repoId, fileId));
            RepoSourceType sourceType = RepoSourceType.parse(fileSource, fileType);
            RepoConfig repoConfig = new RepoConfig(repoChunkOperateConfig, sourceType);
            ChunkInput chunkInput = new ChunkInput(repoId, fileId, filePath, fileType, repoConfig);
            // The trace id and RequestContext are read on the calling thread here, since the
            // worker thread binds that trace id again before it runs.
            REPO_CHUNK_POOL.execute(new ChunkTask(chunkInput, RequestContext.get().getTraceId()), RequestContext.get());
            LOGGER.info(String.format("【GPT-知识库】加入分块任务-完成 repoId: %s,fileId:%s", repoId, fileId));
        } catch (Exception e) {
            LOGGER.error("【知识库-分块】任务启动失败 {} 执行器，异常信息：{}", EMBEDDING_POOL_NAME, e.getMessage(), e);
            DB.update(DBRoute.of("aidb"), "update t_gai_repo_info set fstatus=? where fid = ?", new Object[]{"D", repoId});
            DB.update(DBRoute.of("aidb"), "update t_gai_repo_doc_manage set ffilestatus=?  where fentryid=?", new Object[]{"D", fileId});
            return false;
        }
        return true;
    }

    /**
     * Works like addChunkTask but builds the config from the strategy string and llm with only the
     * embedding rule, so identifier length, type and pre-processing settings are not applied.
     */
    private static boolean addChunkTaskByDB(long repoId, String strategy, LLM llm, DynamicObject doc) {
        String filePath = doc.getString("file_path");
        String fileType = doc.getString("file_type");
        String fileSource = doc.getString("file_source");
        long fileId = (long) doc.getPkValue();
        try {
            LOGGER.info(String.format("【GPT-知识库】加入分块任务-开始 repoId: %s,fileId:%s", repoId, fileId));

            RepoChunkStrategy chunkStrategy = RepoChunkStrategy.parse(strategy);
            RepoChunkEmbeddingRule repoChunkEmbeddingRule = RepoChunkEmbeddingRule.parse(llm, chunkStrategy);
            RepoSourceType sourceType = RepoSourceType.parse(fileSource, fileType);
            RepoChunkOperateConfig repoChunkOperateConfig = new RepoChunkOperateConfig(repoChunkEmbeddingRule);
            RepoConfig repoConfig = new RepoConfig(repoChunkOperateConfig, sourceType);
            ChunkInput chunkInput = new ChunkInput(repoId, fileId, filePath, fileType, repoConfig);

            REPO_CHUNK_POOL.execute(new ChunkTask(chunkInput, RequestContext.get().getTraceId()), RequestContext.get());
            LOGGER.info(String.format("【GPT-知识库】加入分块任务-完成 repoId: %s,fileId:%s", repoId, fileId));
        } catch (Exception e) {
            LOGGER.error("【知识库-分块】任务启动失败 {} 执行器，异常信息：{}", EMBEDDING_POOL_NAME, e.getMessage(), e);
            DB.update(DBRoute.of("aidb"), "update t_gai_repo_info set fstatus=? where fid = ?", new Object[]{"D", repoId});
            DB.update(DBRoute.of("aidb"), "update t_gai_repo_doc_manage set ffilestatus=?  where fentryid=?", new Object[]{"D", fileId});
            return false;
        }
        return true;
    }

    /**
     * 执行向量化任务
     * 添加任务到线程堆，启动失败时知识库状态置为D、文件状态置为G
     */
    public static boolean addEmbeddingTask(long repoId, LLM llm, long fileId) {
        // Public entry for queueing one file's embedding; it writes no F status itself, unlike
        // excEmbeddingTask, which writes F and then calls here.
        try {
            LOGGER.info(String.format("【知识库-Embedding】启动任务 repoId:%s,fileId:%s", repoId, fileId));
            //启动向量化执行任务
            EmbeddingParam embeddingParam = new EmbeddingParam(repoId, fileId);
            REPO_EMBEDDING_POOL.execute(new EmbeddingTask(llm, embeddingParam, RequestContext.get().getTraceId()), RequestContext.get());
        } catch (Exception e) {
            LOGGER.error("【知识库-Embedding】任务启动失败 {} 执行器，异常信息：{}", EMBEDDING_POOL_NAME, e.getMessage(), e);
            // On failure the file goes to G, which both dispatchTask and addEmbeddingTaskByDB send
            // to embedding again on their next run.
            DB.update(DBRoute.of("aidb"), "update t_gai_repo_info set fstatus=? where fid = ?", new Object[]{"D", repoId});
            DB.update(DBRoute.of("aidb"), "update t_gai_repo_doc_manage set ffilestatus=?  where fentryid=?", new Object[]{"G", fileId});
            return false;
        }
        return true;
    }

    /**
     * 批量执行向量化任务
     * 根据DB中的文件状态，将文件逐个添加向量化任务到线程堆
     */
    public static boolean addEmbeddingTaskByDB(long repoId, LLM llm) {
        try {
            LOGGER.info(String.format("【知识库-Embedding】启动DB向量化任务 repoId:%s", repoId));
            // A missing record leaves repoInfo null, and the call on it throws into the outer
            // catch, which marks the repository D and returns false.
            DynamicObject repoInfo = BusinessDataServiceHelper.loadSingle(repoId, "gai_repo_info");
            DynamicObjectCollection docs = repoInfo.getDynamicObjectCollection("doc_manage");

            for (DynamicObject doc : docs) {
                long fileId = (long) doc.getPkValue();
                String fileStatus = doc.getString("file_status");
                switch (fileStatus) {
                    case "A":
                    case "B":
                    case "D":
                    case "H":
                    case "G":
                    case "K":
                        // This inner catch lets the loop go on with the next file after one
                        // failure, marking the repository D and this file G.
                        try {
                            excEmbeddingTask(repoId, llm, fileId);
                        } catch (Exception e) {
                            LOGGER.error("【知识库-Embedding】任务启动失败 {} 执行器，异常信息：{}", EMBEDDING_POOL_NAME, e.getMessage(), e);
                            DB.update(DBRoute.of("aidb"), "update t_gai_repo_info set fstatus=? where fid = ?", new Object[]{"D", repoId});
                            DB.update(DBRoute.of("aidb"), "update t_gai_repo_doc_manage set ffilestatus=?  where fentryid=?", new Object[]{"G", fileId});
                        }
                        break;
                    case "I":
                    case "F":
                        LOGGER.info("【GPT-知识库】repoId:{},文件:{},任务处于运行中，不加入执行任务队列", repoId, fileId);
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            LOGGER.error("【知识库-Embedding】任务启动失败 {} 执行器，异常信息：{}", EMBEDDING_POOL_NAME, e.getMessage(), e);
            DB.update(DBRoute.of("aidb"), "update t_gai_repo_info set fstatus=? where fid = ?", new Object[]{"D", repoId});
            return false;
        }
        return true;
    }

    /**
     * 分块任务实现单元
     */
    private static class ChunkTask implements Runnable {
        private final ChunkInput chunkInput;

        private final String traceId;

        public ChunkTask(ChunkInput chunkInput, String traceId) {
            this.chunkInput = chunkInput;
            this.traceId = traceId;
        }

        @Override
        public void run() {
            // Binds the captured trace id to the worker's RequestContext before chunking; an empty
            // trace id leaves the context as it is.
            if (StringUtils.isNotEmpty(traceId)) {
                RequestContext rc = RequestContext.get();
                rc.setTraceId(traceId);
                RequestContextThreadBinder.bind(rc);
            }
            // A new ChunkServiceImpl is made per task, so concurrent tasks share no service
            // instance.
            ChunkServiceImpl chunkService = new ChunkServiceImpl();
            chunkService.execute(chunkInput);
        }
    }

    /**
     * 向量化任务向量化单元
     */
    private static class EmbeddingTask implements Runnable {
        private final LLM llm;
        private final EmbeddingParam embeddingParam;

        private final String traceId;

        public EmbeddingTask(LLM llm, EmbeddingParam embeddingParam, String traceId) {
            this.llm = llm;
            this.embeddingParam = embeddingParam;
            this.traceId = traceId;
        }

        @Override
        public void run() {
            // Binds the trace id in the same way as ChunkTask before any embedding call.
            if (StringUtils.isNotEmpty(traceId)) {
                RequestContext rc = RequestContext.get();
                rc.setTraceId(traceId);
                RequestContextThreadBinder.bind(rc);
            }
            // The llm chosen at dispatch selects the embedding model, which in turn selects the
            // executor service that processes the repository and file ids.
            EmbeddingModel embedding = EmbeddingModel.parse(llm);
            EmbeddingExeServiceFactory.getService(embedding).execute(embeddingParam);
        }
    }

    /**
     * (根据DB状态)向量化任务向量化单元
     */
    private static class DispatchEmbeddingByDBTask implements Runnable {
        private final LLM llm;
        private final long repoId;

        public DispatchEmbeddingByDBTask(LLM llm, long repoId) {
            this.llm = llm;
            this.repoId = repoId;
        }

        @Override
        public void run() {
            EmbeddingModel.parse(llm);
        }
    }
}
