/*
 * Embeds one file's chunks by sending them in fixed-size batches to EmbeddingHandler and recording
 * the returned asynchronous task id on each chunk row. run first counts all chunk rows of the
 * file. No rows means chunking produced nothing and the file is marked failed. Rows that exist but
 * none in status A or D mean nothing is left and the file is marked complete; otherwise pending
 * chunks are grouped by the model's batch size. A non-OK result from any batch throws, which the
 * base class turns into its failure updates, while batches sent before it keep their task ids.
 */
package kd.ai.gai.core.rag.embedding;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.code.GaiExceptionUtil;
import kd.ai.gai.core.domain.llm.EmbeddingParam;
import kd.ai.gai.core.domain.llm.base.Result2User;
import kd.ai.gai.core.engine.handler.EmbeddingHandler;
import kd.ai.gai.core.engine.message.EmbeddingMessage;
import kd.ai.gai.core.enuz.EmbeddingModel;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class EmbeddingAsyncFixedBatchService extends AbstractEmbeddingService {

    private static Log LOGGER = LogFactory.getLog(EmbeddingAsyncFixedBatchService.class);
    public EmbeddingAsyncFixedBatchService(EmbeddingModel embedding) {
        super(embedding);
    }

    @Override
    protected String desc() {
        return ResManager.loadKDString("Embedding异步任务,批量分发服务",
                "EmbeddingAsyncFixedBatchService_0", "ai-gai-core");
    }

    @Override
    protected void run(EmbeddingParam param) {
        long fileId = param.getFileId();
        long repoId = param.getRepoId();
        String taskId = null;
        StringBuilder sql = new StringBuilder();
        sql.append("select count(1) from t_gai_text_chunk ");
        sql.append("where ffileid = ? ");
        String totalCountSql = sql.toString();
        // Counts rows in every status, so it can tell "chunking produced nothing" apart from "all
        // chunks already handled".
        int totalCount = DB.query(DBRoute.of("aidb"), totalCountSql, new Object[]{fileId }, resultSet -> {
            resultSet.next();
            return resultSet.getInt(1);
        });
        if (totalCount > 0) {
            // Only chunks in status A or D are sent, so chunks already marked C by an earlier run
            // are not embedded again.
            DynamicObjectCollection chunks = QueryServiceHelper.query("gai_text_chunk",
                    selectFields,
                    new QFilter[] { new QFilter("fileid", "=", fileId).and("status", "in", new String[] {
                            "A", "D"
                    })});
            if (Objects.nonNull(chunks) && chunks.size() > 0) {
                int chunkSize = chunks.size();
                // Used as a divisor, so the model's batch size must be positive.
                int batchSize = this.embedding.getBatchSize();
                // Ceiling division for the progress log: 25 chunks with batch size 10 give 2 + 1 =
                // 3 batches.
                int batchTotal = chunkSize / batchSize +  (chunkSize % batchSize== 0? 0:1);
                List<Long> chunkIds = new ArrayList<>(batchSize);
                List<String> contents = new ArrayList<>(batchSize);
                int count = 0;
                // i is one-based so that i % batchSize == 0 falls on the last chunk of each full
                // batch.
                for (int i = 1; i <= chunkSize; i++) {
                    DynamicObject chunkInfo = chunks.get(i - 1);
                    if (Objects.nonNull(chunkInfo)) {
                        long chunkId = chunkInfo.getLong("id");
                        String content = chunkInfo.getString("content_tag").trim();
                        contents.add(content);
                        chunkIds.add(chunkId);

                        // With 25 chunks and batch size 10 a batch is sent at i = 10, 20 and 25,
                        // the last one holding 5 chunks.
                        if(i % batchSize == 0 || i == chunkSize ){
                            //达到批次大小或者已经是末尾
                            count ++ ;
                            String process = String.format(ResManager.loadKDString("批次：%1$s/%2$s", "EmbeddingAsyncFixedBatchService_1", "ai-gai-core"),  count , batchTotal);
                            LOGGER.info("【知识库-Embedding】开始异步任务，{} ,repoId:{},fileId:{}", process, repoId, fileId);
                            EmbeddingMessage message=new EmbeddingMessage();
                            message.setRepoId(repoId);
                            message.setFileId(fileId);
                            message.setLlm( this.embedding.getLlm());
                            message.setChunkIds(chunkIds);
                            message.setChunks(contents);
                            Result2User result = EmbeddingHandler.process(message);
                            String code = result.getCode();
                            // Stops the loop at the first failed batch; the exception carries the
                            // handler's error message.
                            if (!GaiErrorCode.OK.getCode().equals(code)) {
                                throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.REPO_EMBEDDING_ASYN_ERR,
                                        result.getErrMsg()));
                            }
                            taskId = result.getTaskId();
                            // Binding happens only after a successful call, so every chunk given a
                            // task id belongs to a dispatched batch.
                            chunkBindingAiccTask(chunkIds, taskId);
                            LOGGER.info("【知识库-Embedding】异步调用embedding成功 repoId:{},taskId:{},chunkMilvesListSize:{}", repoId,  taskId, chunkIds.size());
                            // Both lists are emptied after each send and refilled for the next
                            // batch.
                            chunkIds.clear();
                            contents.clear();
                        }
                    }
                }
            }else {
                // Status C with progress 1.0 and log success is written directly, so the file is
                // finished without any embedding call.
                LOGGER.info(String.format("【知识库-Embedding】Embedding，文件ID为:%s 块任务已完成，无需向量异步处理，repoId:%s", fileId, repoId));
                //无待处理分块，直接更新文件状态为完成
                DB.update(DBRoute.of("aidb"),
                        "update t_gai_repo_doc_manage set ffilestatus=?,fprogress=?,flog=?  where fentryid=?", new Object[]{
                                "C",
                                1.0F,
                                "success",
                                fileId});
            }
        }else {
            String errMsg = String.format(ResManager.loadKDString("【知识库-Embedding】chunk信息为空，任务失败，请检查文件中内容格式是否正确，repoId:%1$s，fileId:%2$s ", "EmbeddingAsyncFixedBatchService_2", "ai-gai-core"), repoId, fileId);
            LOGGER.error(errMsg);
            // 异常
            String logMsg = String.format("traceId: %s ,errorMsg:%s", RequestContext.get().getTraceId(), errMsg);
            logMsg = logMsg.length() > 2000 ? logMsg.substring(0, 2000) : logMsg;
            // The file row is updated twice, ending with status G and the trace message, while the
            // repository is set to D.
            DB.update(DBRoute.of("aidb"), "update t_gai_repo_info set fstatus=? where fid = ?", new Object[]{"D", repoId});
            DB.update(DBRoute.of("aidb"), "update t_gai_repo_doc_manage set ffilestatus=?  where fentryid=?", new Object[]{"D", fileId});
            DB.update(DBRoute.of("aidb"), "update t_gai_repo_doc_manage set ffilestatus=?,flog=?  where fentryid=?", new Object[]{"G", logMsg, fileId});
        }
    }

    /**
     * 绑定taskID
     */
    private void chunkBindingAiccTask(List<Long> chunkIds, String taskId) {
        StringBuilder sql = new StringBuilder();
        sql.append("update t_gai_text_chunk set ftaskid=? ");
        sql.append("where fid in (");
        // One placeholder per chunk id: for three ids the clause is fid in (?,?,?).
        sql.append(String.join(",", Collections.nCopies(chunkIds.size(), "?")));
        sql.append(')');

        // The task id fills the first placeholder and the ids the rest, so three ids need four
        // parameters; the list is never empty here because the current chunk is added before each
        // send.
        Object[] params = new Object[chunkIds.size() + 1];
        params[0] = taskId;
        for (int j = 0; j < chunkIds.size(); j++) {
            params[j + 1] = chunkIds.get(j);
        }
        DB.update(DBRoute.of("aidb"),
                sql.toString(),
                params);
    }
}
