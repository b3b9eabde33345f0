/*
 * Reads a whole text attachment, splits it as page 1 with the repo's splitter and stores the
 * sentences through mergeToDB, returning that method's result.
 */
package kd.ai.gai.core.rag.parser;

import java.io.IOException;
import java.util.ArrayList;

import kd.ai.gai.core.rag.MergeConfig;
import kd.ai.gai.core.rag.RepoChunkOperateConfig;
import kd.ai.gai.core.rag.Sentence;
import kd.ai.gai.core.rag.chunk.ChunkInput;
import kd.ai.gai.core.rag.split.AbstractSplitter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * .txt 基础分块 格式处理类
 * Plain text files: the whole text (UTF-8) is one page, cut by the repo's chunk strategy.
 */
public class TextSimpleBaseParser extends AbstractParser {

    private static final Log LOGGER = LogFactory.getLog(TextSimpleBaseParser.class);

    @Override
    public boolean opreate(ChunkInput file) throws IOException {
        RepoChunkOperateConfig config = file.getRepoConfig().getRepoChunkOperateConfig();
        AbstractSplitter splitter = chooseSplitter(config.getRepoChunkStrategy());
        String content = readText(file.getFilePath());
        ArrayList<Sentence> sentences = splitter.split(1, content, config);
        LOGGER.info("【知识库-文档处理】repoId:{}，fileId:{} ,文本长度:{} ,句子数:{}", file.getRepositoryId(), file.getFileId(),
                content.length(), sentences.size());
        // Numbering starts at 1 because the file is a single page. The configured maximum length
        // is passed on as is, even when it is not positive.
        MergeConfig mergeConfig = new MergeConfig(file.getRepositoryId(), file.getFileId(), 1, config.getChunkMaxLength());
        return splitter.mergeToDB(mergeConfig, sentences);
    }
}
