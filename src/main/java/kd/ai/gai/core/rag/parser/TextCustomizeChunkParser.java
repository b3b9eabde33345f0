/*
 * Loads user-made chunks from a UTF-8 text file in which each line is one JSON object mapped to
 * CustomChunk. Each line is checked for required fields and for a chunk length within the
 * repository's maximum. The first bad line aborts the whole file with a KDBizException that names
 * the line or the lengths. Valid lines become Chunk rows with page 1 and the line number as chunk
 * index, and the finished file is marked with source doc in t_gai_repo_doc_manage.
 */
package kd.ai.gai.core.rag.parser;

import com.alibaba.fastjson.JSON;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.code.GaiExceptionUtil;
import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.rag.CustomChunk;
import kd.ai.gai.core.rag.chunk.ChunkInput;
import kd.ai.gai.core.service.AIFileService;
import kd.ai.gai.core.service.ChunkService;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * .txt 自定义分块 格式处理类
 *
 */
public class TextCustomizeChunkParser extends AbstractParser {

    private static Log LOGGER = LogFactory.getLog(TextCustomizeChunkParser.class);

    /**
     * .txt 自定义文件处理逻辑
     * 1、检查目标文件的json 结构的合法性
     * 2、解析 json 进行入库
     *
     * @param file
     */
    @Override
    public boolean opreate(ChunkInput file) throws IOException {
        try (BufferedReader br = new BufferedReader(new InputStreamReader(AIFileService.getAttachmentFileInputStream(file.getFilePath()), StandardCharsets.UTF_8));) {
            long repositoryId = file.getRepositoryId();
            long fileId = file.getFileId();
            // Read once per file; it caps the character length of every chunk.
            int maxLength = file.getRepoConfig().getRepoChunkOperateConfig().getChunkMaxLength();
            // json 序列化 对象
            String linJson;
            // 行号
            int linIndex = 0;
            List<Chunk> chunks = new ArrayList<>(10);
            // readLine strips the line ending, so each JSON object must sit on a single line.
            while ((linJson = br.readLine()) != null) {
                // Malformed JSON throws from fastjson and is not caught here, so that exception
                // leaves the method as it is.
                CustomChunk customChunk = JSON.parseObject(linJson, CustomChunk.class);
                // Counted before the null check, so line numbers in messages are 1-based and
                // include skipped lines.
                linIndex += 1;
                if (customChunk == null) {
                    LOGGER.warn("自定义分块【{}】行内容存在为空,忽略该行数据", linIndex);
                    continue;
                }
                Long businessId = customChunk.getBusinessId();
                String title = customChunk.getTitle();
                String url = customChunk.getUrl();
                String source = customChunk.getSource();
                String chunkContent = customChunk.getChunk();
                // businessId must be present and title, chunk, url and source must all be
                // non-empty; linJson is already non-null from the loop condition.
                if (businessId == null ||
                        StringUtils.isEmpty(title) ||
                        StringUtils.isEmpty(chunkContent) ||
                        StringUtils.isEmpty(url) ||
                        StringUtils.isEmpty(source) ||
                        StringUtils.isEmpty(linJson)) {
                    throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.REPO_FILE_CUSTOM_ERR,
                            String.format(ResManager.loadKDString("JSON 属性内容存在为空，请检查【%s】行", "TextCustomizeChunkParser_0",
                                    "ai-gai-core", new Object[0]), linIndex)), new Object[0]);
                }
                // 检查 chunkContent 是否超出设置的分块长度
                int length = chunkContent.length();
                // length() counts UTF-16 chars: with a maximum of 500, a 500-char chunk passes,
                // and a 501-char one fails with 501 and 500 in the message.
                if (length > maxLength) {
                    ErrorCode errorCode = GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.REPO_FILE_CUSTOM_ERR,
                            String.format(ResManager.loadKDString("块内容字符长度【%1$s】超出【%2$s】字符长度限制",
                                    "TextCustomizeChunkParser_1",
                                    "ai-gai-core",
                                    new Object[0]), length, maxLength));
                    throw new KDBizException(errorCode, new Object[0]);
                }
                // Page is fixed at 1 and the chunk index is the line number, so skipped lines
                // leave gaps in the numbering.
                chunks.add(new Chunk(repositoryId, fileId, 1, linIndex, source, businessId, title, url, chunkContent));
                // Each line passes the whole list accumulated so far, not just the new chunk.
                ChunkService.batchConditionInsert(chunks);
            }
            // After the loop, the full list goes to batchInsert.
            ChunkService.batchInsert(chunks);
            // Reached only when every line passed.
            DB.update(DBRoute.of("aidb"),
                    "update t_gai_repo_doc_manage set ffilesource=? where fentryid=?",
                    new Object[]{"doc", file.getFileId()});
            // An empty file, or one whose lines all parse to null, also returns true, with an
            // empty list passed to batchInsert.
            return true;
        }
    }


}
