/*
 * Turns a JSON file of request-and-code pairs into one chunk per pair. Records come from
 * readJsonObjects. The trimmed request becomes the chunk text, and the code is attached untrimmed
 * with setKdCode. The list goes to ChunkService.batchConditionInsert after each add, and to
 * batchInsert at the end.
 */
package kd.ai.gai.core.rag.parser;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.code.GaiExceptionUtil;
import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.rag.RepoChunkOperateConfig;
import kd.ai.gai.core.rag.chunk.ChunkInput;
import kd.ai.gai.core.service.ChunkService;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 代码生成训练数据 json 格式处理类
 * Code-generation samples saved as JSON: an array (or one object per line) of pairs, the request in
 * "Q" (or "question"/"desc") and the code in "A" (or "code"/"answer"). Each pair becomes one chunk:
 * the request is the chunk text that is embedded and searched, the code is kept with it (kdCode)
 * and given to the model as the answer. A pair missing either part makes the file invalid; a
 * request longer than the maximum chunk length is cut to it.
 */
public class JsonKdCodeBaseParser extends AbstractParser {

    private static final Log LOGGER = LogFactory.getLog(JsonKdCodeBaseParser.class);

    private static final String CHUNK_SOURCE = "code";

    @Override
    public boolean opreate(ChunkInput file) throws IOException {
        RepoChunkOperateConfig config = file.getRepoConfig().getRepoChunkOperateConfig();
        // A non-positive maximum length falls back to 500.
        int maxLen = config.getChunkMaxLength() > 0 ? config.getChunkMaxLength() : 500;
        List<JSONObject> samples = readJsonObjects(readText(file.getFilePath()), GaiErrorCode.REPO_FILE_SOURCE_KDCODE_ERR);
        List<Chunk> chunks = new ArrayList<>(10);
        for (int i = 0; i < samples.size(); i++) {
            JSONObject sample = samples.get(i);
            // Keys are tried in order, so "Q" wins over "question" when both are filled.
            String question = firstText(sample, "Q", "question", "desc");
            String code = firstText(sample, "A", "code", "answer");
            if (question == null || code == null) {
                LOGGER.error("【知识库-代码生成】第{}条数据缺少问题或代码, fileId:{}", i + 1, file.getFileId());
                throw new KDBizException(GaiExceptionUtil.buildErr(GaiErrorCode.REPO_FILE_SOURCE_KDCODE_ERR));
            }
            String text = question.trim();
            // Only the request is cut, by characters from the start: with maxLen 500, a
            // 620-character request keeps its first 500 characters. The code is never shortened.
            if (text.length() > maxLen) {
                text = text.substring(0, maxLen);
            }
            // Every chunk has page 1, no title and no url. Its order is the record's 1-based
            // position.
            Chunk chunk = new Chunk(file.getRepositoryId(), file.getFileId(), 1, i + 1, CHUNK_SOURCE, null, null, null, text);
            chunk.setKdCode(code);
            chunks.add(chunk);
            ChunkService.batchConditionInsert(chunks);
        }
        ChunkService.batchInsert(chunks);
        LOGGER.info("【知识库-代码生成】repoId:{}，fileId:{} ,样本数:{}", file.getRepositoryId(), file.getFileId(), samples.size());
        return true;
    }
}
