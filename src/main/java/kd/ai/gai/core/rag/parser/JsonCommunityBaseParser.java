/*
 * Turns a community Q&A JSON file into text chunks. It reads the records and checks each post's
 * fields. It cuts each post's text with the repo's splitter and packs the sentences into chunks
 * with merge. The growing list is passed to ChunkService.batchConditionInsert after each add, and
 * to batchInsert at the end.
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
import kd.ai.gai.core.rag.Sentence;
import kd.ai.gai.core.rag.chunk.ChunkInput;
import kd.ai.gai.core.rag.split.AbstractSplitter;
import kd.ai.gai.core.service.ChunkService;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 社区问答 json 格式处理类
 * Community Q&A pages saved as JSON: an array (or one object per line) of posts, each with a
 * "title", a "url" and its text in "content" (or "question" and "answer"). A post's text is cut by
 * the repo's chunk strategy and merged into chunks of at most the maximum length; every chunk of a
 * post carries the post's title and url, so search results link to the post. A post without title,
 * url or text makes the file invalid.
 */
public class JsonCommunityBaseParser extends AbstractParser {

    private static final Log LOGGER = LogFactory.getLog(JsonCommunityBaseParser.class);

    private static final String CHUNK_SOURCE = "html";

    @Override
    public boolean opreate(ChunkInput file) throws IOException {
        RepoChunkOperateConfig config = file.getRepoConfig().getRepoChunkOperateConfig();
        AbstractSplitter splitter = chooseSplitter(config.getRepoChunkStrategy());
        // A non-positive maximum length falls back to 500 characters.
        int maxLen = config.getChunkMaxLength() > 0 ? config.getChunkMaxLength() : 500;
        List<JSONObject> posts = readJsonObjects(readText(file.getFilePath()), GaiErrorCode.REPO_FILE_SOURCE_ERR);
        List<Chunk> chunks = new ArrayList<>(10);
        // Chunk order counts from 1 across all posts, so order - 1 in the final log is the number
        // of chunks made.
        int order = 1;
        for (int i = 0; i < posts.size(); i++) {
            JSONObject post = posts.get(i);
            String title = firstText(post, "title");
            // url falls back to link, and content falls back to text.
            String url = firstText(post, "url", "link");
            String content = firstText(post, "content", "text");
            if (content == null) {
                String question = firstText(post, "question");
                String answer = firstText(post, "answer");
                // With both parts, the text is the question, a line break and the answer. With one
                // part, that part is used alone. With neither, content stays null and the post is
                // rejected below.
                content = question == null ? answer : (answer == null ? question : question + "\n" + answer);
            }
            if (title == null || url == null || content == null) {
                LOGGER.error("【知识库-社区】第{}条数据缺少 title/url/content, fileId:{}", i + 1, file.getFileId());
                throw new KDBizException(GaiExceptionUtil.buildErr(GaiErrorCode.REPO_FILE_SOURCE_ERR));
            }
            // The post's 1-based position serves as the page, so all chunks of the third post
            // carry page 3.
            int page = i + 1;
            for (String text : merge(splitter.split(page, content, config), maxLen)) {
                chunks.add(new Chunk(file.getRepositoryId(), file.getFileId(), page, order++, CHUNK_SOURCE, null, title, url, text));
                ChunkService.batchConditionInsert(chunks);
            }
        }
        ChunkService.batchInsert(chunks);
        LOGGER.info("【知识库-社区】repoId:{}，fileId:{} ,帖子数:{} ,块数:{}", file.getRepositoryId(), file.getFileId(), posts.size(), order - 1);
        return true;
    }

    /**
     * Joins consecutive sentences with line breaks while the text stays within maxLen.
     */
    private static List<String> merge(List<Sentence> sentences, int maxLen) {
        List<String> texts = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        for (Sentence sentence : sentences) {
            String text = sentence.getText();
            // A new chunk starts only when the current one is non-empty and adding a line break
            // plus the sentence would pass maxLen. A single sentence longer than maxLen still
            // becomes one chunk. With maxLen 10, "abcd", "efg" and "hijkl" give "abcd\nefg" (8
            // characters) and then "hijkl", since 8 + 1 + 5 = 14.
            if (current.length() > 0 && current.length() + 1 + text.length() > maxLen) {
                texts.add(current.toString());
                current.setLength(0);
            }
            if (current.length() > 0) {
                current.append('\n');
            }
            current.append(text);
        }
        if (current.length() > 0) {
            texts.add(current.toString());
        }
        return texts;
    }
}
