/*
 * run picks a parser from the repo settings, lets it read and store the chunks, and turns every
 * failure into a KDBizException with an error code. postExecute then either queues embedding
 * through the parent class or parks the file for the asynchronous result. The two calls share the
 * asyncParsing flag, so they must run on the same instance, with run first.
 */
package kd.ai.gai.core.rag.chunk;

import java.io.IOException;

import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.code.GaiExceptionUtil;
import kd.ai.gai.core.rag.parser.AbstractParser;
import kd.ai.gai.core.rag.parser.FileParserFactory;
import kd.ai.gai.core.rag.parser.PdfNonAnalysisParser;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 知识库-分块-实现
 * Chunks one file with the parser that its repo's chunk strategy and source type select; the
 * parser stores the chunks in gai_text_chunk. A new instance serves each file.
 */
public class ChunkServiceImpl extends AbstractChunkService {

    private static final Log LOGGER = LogFactory.getLog(ChunkServiceImpl.class);

    /**
     * Set when the parser only handed the file to an asynchronous service (OCR): its chunks
     * arrive later, so embedding must not start now.
     */
    private boolean asyncParsing;

    @Override
    void run(ChunkInput chunkInput) {
        AbstractParser parser = FileParserFactory.getService(chunkInput.getRepoConfig());
        // A missing parser for the strategy and source type is reported with the same code as a
        // parser that returns false.
        if (parser == null) {
            throw new KDBizException(GaiExceptionUtil.buildErr(GaiErrorCode.REPO_CHUNK_METHOD_ERR));
        }
        boolean done;
        // Only IOException is caught, logged and mapped to ATT_FILE_ERR; other runtime exceptions
        // from the parser pass through unchanged.
        try {
            done = parser.opreate(chunkInput);
        } catch (IOException e) {
            LOGGER.error(String.format("【知识库-chunk】文件读取异常, repoId:%s, fileId:%s", chunkInput.getRepositoryId(), chunkInput.getFileId()), e);
            throw new KDBizException(GaiExceptionUtil.buildErr(GaiErrorCode.ATT_FILE_ERR));
        }
        if (!done) {
            throw new KDBizException(GaiExceptionUtil.buildErr(GaiErrorCode.REPO_CHUNK_METHOD_ERR));
        }
        // Set only after a successful parse; a failure above throws before this line and leaves
        // the flag false.
        asyncParsing = parser instanceof PdfNonAnalysisParser;
    }

    /**
     * After an asynchronous parse the file is marked "I" (waiting for the parse result) and no
     * embedding task is queued; otherwise the file goes on to embedding.
     */
    @Override
    public void postExecute(ChunkInput chunkInput) {
        if (asyncParsing) {
            LOGGER.info(String.format("【知识库-chunk】文件等待异步解析结果，暂不加入 Embedding 任务，repoId:%s, fileId:%s",
                    chunkInput.getRepositoryId(), chunkInput.getFileId()));
            // Sets status "I" on the file's entry row in the aidb database; the return below keeps
            // the parent postExecute from running.
            DB.update(DBRoute.of("aidb"), "update t_gai_repo_doc_manage set ffilestatus=? where fentryid=?",
                    new Object[]{"I", chunkInput.getFileId()});
            return;
        }
        super.postExecute(chunkInput);
    }
}
