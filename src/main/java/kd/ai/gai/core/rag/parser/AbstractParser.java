/*
 * Gives the file parsers their shared steps. A parser's opreate reads the attachment through
 * readText. It then either pulls records with readJsonObjects and firstText, or cuts the text with
 * the splitter that chooseSplitter returns.
 */
package kd.ai.gai.core.rag.parser;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.code.GaiExceptionUtil;
import kd.ai.gai.core.enuz.repo.RepoChunkStrategy;
import kd.ai.gai.core.rag.chunk.ChunkInput;
import kd.ai.gai.core.rag.split.AbstractSplitter;
import kd.ai.gai.core.rag.split.SplitFactory;
import kd.ai.gai.core.service.AIFileService;
import kd.bos.exception.KDBizException;

/**
 * 文件解析器
 * Reads one file of a repo and stores its chunks; FileParserFactory picks the parser by chunk
 * strategy and source type.
 */
public abstract class AbstractParser {

    /**
     * Parses the file and stores its chunks. True when the file was handled (for an asynchronous
     * parse: handed on).
     */
    public abstract boolean opreate(ChunkInput file) throws IOException;

    /**
     * The splitter of the chunk strategy: identifier splitting for IDENTIFIER, sentence splitting
     * for the others.
     */
    protected AbstractSplitter chooseSplitter(RepoChunkStrategy repoChunkStrategy) {
        // A repo without a chunk strategy fails here with a chunk-method error rather than inside
        // SplitFactory.
        if (repoChunkStrategy == null) {
            throw new KDBizException(GaiExceptionUtil.buildErr(GaiErrorCode.REPO_CHUNK_METHOD_ERR));
        }
        return SplitFactory.getSplit(repoChunkStrategy);
    }

    /**
     * The whole file as text: UTF-8, a leading byte order mark dropped.
     */
    protected static String readText(String filePath) throws IOException {
        try (InputStream in = AIFileService.getAttachmentFileInputStream(filePath)) {
            // A null stream means the attachment could not be opened. try-with-resources closes
            // the stream on every path.
            if (in == null) {
                throw new KDBizException(GaiExceptionUtil.buildErr(GaiErrorCode.ATT_FILE_ERR));
            }
            // All bytes are collected before decoding, so a UTF-8 character split across two 8 KB
            // reads is still decoded whole. The whole file is held in memory.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            String text = new String(out.toByteArray(), StandardCharsets.UTF_8);
            // String.trim keeps a leading byte order mark, so without this step the mark would
            // stay and break the "[" and "{" checks of readJsonObjects.
            return text.startsWith("\uFEFF") ? text.substring(1) : text;
        }
    }

    /**
     * The JSON objects of a file that holds either one JSON array of objects, a single object, or
     * one object per line (blank lines skipped). Any other content throws with the given error.
     */
    protected static List<JSONObject> readJsonObjects(String text, GaiErrorCode formatError) {
        List<JSONObject> items = new ArrayList<>();
        // Null or blank text yields an empty list, not an error.
        String content = text == null ? "" : text.trim();
        if (content.isEmpty()) {
            return items;
        }
        try {
            // Every array element must be an object, so [{...}, 3] fails with the given error.
            if (content.startsWith("[")) {
                JSONArray array = JSON.parseArray(content);
                for (int i = 0; i < array.size(); i++) {
                    Object item = array.get(i);
                    if (!(item instanceof JSONObject)) {
                        throw new KDBizException(GaiExceptionUtil.buildErr(formatError));
                    }
                    items.add((JSONObject) item);
                }
                return items;
            }
            String[] lines = content.split("\\r?\\n");
            // Input counts as one object per line only when it has several lines and the first
            // line is a complete object. A pretty-printed object whose first line is "{" falls
            // through and is parsed whole.
            if (lines.length > 1 && lines[0].trim().startsWith("{") && lines[0].trim().endsWith("}")) {
                for (String line : lines) {
                    if (!line.trim().isEmpty()) {
                        items.add(JSON.parseObject(line.trim()));
                    }
                }
                return items;
            }
            items.add(JSON.parseObject(content));
            return items;
        } catch (KDBizException e) {
            throw e;
        } catch (Exception e) {
            throw new KDBizException(GaiExceptionUtil.buildErr(formatError));
        }
    }

    /**
     * The first non-blank string among the keys of the object, or null.
     */
    protected static String firstText(JSONObject item, String... keys) {
        for (String key : keys) {
            String value = item.getString(key);
            // Whitespace-only values count as missing, but a found value is returned untrimmed.
            // The keys are tried in the order given.
            if (value != null && !value.trim().isEmpty()) {
                return value;
            }
        }
        return null;
    }
}
