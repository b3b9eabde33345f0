/*
 * Imports a knowledge-base file in which each line is one JSON object describing a ready-made
 * chunk, validating every line and storing the chunks. The attachment is read as UTF-8 text. Each
 * line becomes a Chunk tagged with the repository id, file id and its 1-based line number. The
 * growing list is passed to ChunkService after each line and once more at the end. Only after
 * every line has been read is the file's source column in t_gai_repo_doc_manage set to "doc".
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

public class DatabaseCustomizeChunkParser extends AbstractParser {

    private static Log LOGGER = LogFactory.getLog(DatabaseCustomizeChunkParser.class);

    @Override
    public boolean opreate(ChunkInput file) throws IOException {
        try(BufferedReader br = new BufferedReader(new InputStreamReader(
                AIFileService.getAttachmentFileInputStream(file.getFilePath()), StandardCharsets.UTF_8))) {
            long repositoryId = file.getRepositoryId();
            long fileId = file.getFileId();
            // Taken from the repository's chunk settings; a chunk of exactly this many characters
            // is still accepted.
            int maxLength = file.getRepoConfig().getRepoChunkOperateConfig().getChunkMaxLength();
            List<Chunk> chunks = new ArrayList<>(10);
            String linJson;
            int linIndex = 0;
            while ((linJson = br.readLine()) != null) {
                CustomChunk customChunk = JSON.parseObject(linJson, CustomChunk.class);
                // 增加行数
                linIndex++;
                if (customChunk == null) {
                    LOGGER.warn("自定义分块【{}】行内容存在为空,忽略该行数据", linIndex);
                    continue;
                }
                Long businessId = customChunk.getBusinessId();
                String title = customChunk.getTitle();
                String url = customChunk.getUrl();
                String source = customChunk.getSource();
                String chunkContent = customChunk.getChunk();
                // businessId and chunk need only be non-null, so an empty chunk passes, while
                // title, url and source must be non-empty.
                if (businessId == null || StringUtils.isEmpty(title) || StringUtils.isEmpty(url)
                        || StringUtils.isEmpty(source) || chunkContent == null) {
                    throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(
                            GaiErrorCode.REPO_FILE_CUSTOM_ERR,
                            String.format(
                            ResManager.loadKDString("JSON 属性内容存在为空，请检查【%s】行", "DatabaseCustomizeChunkParser_0", "ai-gai-core"), linIndex)));
                }
                // String.length counts UTF-16 code units, so a character outside the Basic
                // Multilingual Plane counts as two toward the limit.
                int length = chunkContent.length();
                if (length > maxLength) {
                    ErrorCode errorCode = GaiExceptionUtil.buildExtMsgErr(
                            GaiErrorCode.REPO_FILE_CUSTOM_ERR,
                            String.format(ResManager.loadKDString("块内容字符长度【%1$s】超出【%2$s】字符长度限制",
                            "DatabaseCustomizeChunkParser_1", "ai-gai-core"), length, maxLength));
                    throw new KDBizException(errorCode);
                }
                chunks.add(new Chunk(repositoryId, fileId, 1, linIndex, source, businessId, title, url, chunkContent));
                // 循环分批保存
                ChunkService.batchConditionInsert(chunks);
            }
            // 保存知识库文件块信息
            ChunkService.batchInsert(chunks);
            // 修改文件来源为文档类型
            DB.update(DBRoute.of("aidb"),
                    "update t_gai_repo_doc_manage set ffilesource=? where fentryid=?",
                    new Object[]{"doc", file.getFileId()});
        }
        return true;
    }
}
