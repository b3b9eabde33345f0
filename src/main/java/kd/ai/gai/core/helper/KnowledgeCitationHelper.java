/*
 * Numbers the knowledge chunks cited in a streamed answer and later builds the source list from
 * those numbers. getSupKnowledgeIndex is called as answer text or marker text arrives. Under a
 * distributed lock per session and task, it loads the task's chunk-to-number map from the
 * session's engine cache, replaces the markers, and saves the map back. After the answer,
 * getCitationInfo reads the same map, loads the chunks and their files, and groups the chunks by
 * source; boxCitationInfoToAPIService reshapes that result for API callers. cacheFilePreviewParams
 * stands apart: it copies file names and addresses from the task's cached retrieval content into
 * the file cache.
 */
package kd.ai.gai.core.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.domain.dto.FilePreviewParams;
import kd.ai.gai.core.domain.dto.repo.CustomGaiRepoSearchData;
import kd.ai.gai.core.domain.vo.APIReferenceData;
import kd.ai.gai.core.domain.vo.ChunkData;
import kd.ai.gai.core.domain.vo.KnowledgeCitationData;
import kd.ai.gai.core.domain.vo.RepoFileVO;
import kd.ai.gai.core.engine.EngineCache;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.service.ChunkService;
import kd.ai.gai.core.service.FilePreviewService;
import kd.ai.gai.core.service.RepoService;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.cache.IAppCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 知识引用（角标）：大模型回复中的引用标记（[doc_id:123]、########123########）换成会话内连续编号的角标
 * &lt;sup&gt;[n]&lt;/sup&gt;，并按任务记下被引用的知识分段，回复结束后据此生成引用来源（文件、单据、代码或链接）。
 * <p>
 * 角标序号 = 分段在本任务中首次被引用的次序 + 会话当前的角标偏移（会话缓存 supIndex，推送引用块后增加），
 * 与引用块中的序号一致。
 */
public final class KnowledgeCitationHelper {

    private static final Log log = LogFactory.getLog(KnowledgeCitationHelper.class);

    /**
     * Task cache prefix of the retrieval content cached for the task.
     */
    public static final String TASK_KNOWLEDGE_KEY = "needcachedKnowledge";

    /**
     * Key prefix in the session's engine cache under which each task's map of chunk id to number
     * is saved as JSON, e.g. {"123456": 1}.
     */
    private static final String CITATION_KEY_PREFIX = "knowledgeCitation_";
    /**
     * Key of the session-wide superscript offset in the flow cache; it is only read here.
     */
    private static final String SUP_INDEX_KEY = "supIndex";

    /**
     * Matches [doc_id:...] holding one or more ids separated by commas (ASCII or full-width) or
     * spaces. Group 1 is the id list, e.g. "[doc_id: 123456, 234567]" gives "123456, 234567".
     */
    private static final Pattern DOC_ID_MARKER = Pattern.compile("\\[doc_id:\\s*([0-9][0-9,，\\s]*)]");
    /**
     * The closing hashes may be missing at the end of the text, so a marker that ends the content
     * is still replaced. The lazy group stops before trailing spaces.
     */
    private static final Pattern HASH_MARKER = Pattern.compile("########\\s*([0-9][0-9,，\\s]*?)\\s*(?:########|$)");
    /**
     * Matches content that is only an id list, optionally inside brackets and after doc_id:, as
     * when the stream processor passes a marker's ids alone.
     */
    private static final Pattern BARE_IDS = Pattern.compile("^[\\s\\[]*(?:doc_id:)?\\s*([0-9][0-9,，\\s]*)[\\s\\]]*$");
    private static final Pattern ID = Pattern.compile("[0-9]+");

    /**
     * Stored ids are generated longs of this many digits or more.
     */
    private static final int MIN_STORED_ID_LENGTH = 6;

    private KnowledgeCitationHelper() {
    }

    /**
     * Replaces the citation markers of content by superscripts. content may be a whole answer
     * holding markers, or the text of one marker (its ids only, as the stream marker processor
     * gives them). Ids not among chunkIdList (when that list is given) are dropped with their
     * marker; an id cited again keeps its number.
     */
    public static String getSupKnowledgeIndex(String chatSessionId, String taskId, List<Long> chunkIdList, String content) {
        // Without a session or task there is nowhere to keep numbers, so the content is returned
        // unchanged.
        if (content == null || content.isEmpty() || StringUtils.isEmpty(chatSessionId) || StringUtils.isEmpty(taskId)) {
            return content;
        }
        // A null or empty list means no filter: every id in a marker is cited.
        Set<Long> allowed = chunkIdList == null || chunkIdList.isEmpty() ? null : new HashSet<>(chunkIdList);
        // The lock spans load, replace and save, so two parts of one task's stream cannot give the
        // same next number to different chunks.
        DLock lock = lockOf(chatSessionId, taskId);
        lock.lock();
        try {
            Map<Long, Integer> orders = loadOrders(chatSessionId, taskId);
            int offset = currentSupIndex(chatSessionId);
            String result;
            Matcher bare = BARE_IDS.matcher(content);
            // Content of numbers only is turned into superscripts only when isCitation agrees.
            // Otherwise, e.g. for the answer "42" with no filter, it goes through the marker
            // patterns, which find nothing and leave it unchanged.
            if (bare.matches() && isCitation(bare.group(1), allowed)) {
                result = toSup(bare.group(1), allowed, orders, offset);
            } else {
                result = replaceMarkers(DOC_ID_MARKER, content, allowed, orders, offset);
                result = replaceMarkers(HASH_MARKER, result, allowed, orders, offset);
            }
            // saveOrders skips only an empty map, so the map is written even when this call cited
            // nothing new.
            saveOrders(chatSessionId, taskId, orders);
            return result;
        } finally {
            lock.unlock();
            // The lock object is closed after unlocking; a new one is created by each call.
            lock.close();
        }
    }

    /**
     * The sources cited in the task, one per file (or per link for knowledge that is not a
     * stored file), in order of first citation; each with its cited chunks and their numbers
     * within the task.
     */
    public static List<KnowledgeCitationData> getCitationInfo(String chatSessionId, String taskId) {
        List<KnowledgeCitationData> result = new ArrayList<>();
        if (StringUtils.isEmpty(chatSessionId) || StringUtils.isEmpty(taskId)) {
            return result;
        }
        // loadOrders returns the entries sorted by number, so chunkIds, and thus the sources,
        // follow the order of first citation.
        Map<Long, Integer> orders = loadOrders(chatSessionId, taskId);
        if (orders.isEmpty()) {
            return result;
        }
        List<Long> chunkIds = new ArrayList<>(orders.keySet());
        // Chunks missing from the answer are skipped below, so their numbers appear in no source.
        List<Chunk> chunks = ChunkService.getByListWithTaskCache(chunkIds, chatSessionId, taskId, TASK_KNOWLEDGE_KEY);
        if (chunks == null || chunks.isEmpty()) {
            return result;
        }
        Map<Long, Chunk> chunkById = new LinkedHashMap<>();
        Set<Long> fileIds = new LinkedHashSet<>();
        for (Chunk chunk : chunks) {
            if (chunk != null && chunk.getId() != null) {
                chunkById.put(chunk.getId(), chunk);
                if (chunk.getFileId() != null) {
                    fileIds.add(chunk.getFileId());
                }
            }
        }
        Map<Long, RepoFileVO> files = new LinkedHashMap<>();
        if (!fileIds.isEmpty()) {
            // A failure to load files is logged, not thrown. The chunks then fall back to their
            // own title, url and source in newCitation.
            try {
                for (RepoFileVO file : RepoService.getFilesWithTaskCache(new ArrayList<>(fileIds), chatSessionId, taskId, TASK_KNOWLEDGE_KEY)) {
                    if (file.getFileId() != null) {
                        files.put(file.getFileId(), file);
                    }
                }
            } catch (RuntimeException e) {
                log.warn("load cited files failed: " + e.getMessage());
            }
        }
        Map<String, KnowledgeCitationData> bySource = new LinkedHashMap<>();
        for (Long chunkId : chunkIds) {
            Chunk chunk = chunkById.get(chunkId);
            if (chunk == null) {
                continue;
            }
            RepoFileVO file = chunk.getFileId() == null ? null : files.get(chunk.getFileId());
            // Sources are grouped by file id. Chunks without a file are grouped by url, or by
            // title when the url is empty, so two chunks with one url form one source.
            String key = chunk.getFileId() != null ? "file:" + chunk.getFileId()
                    : "link:" + (StringUtils.isNotEmpty(chunk.getUrl()) ? chunk.getUrl() : chunk.getTitle());
            KnowledgeCitationData data = bySource.get(key);
            if (data == null) {
                data = newCitation(chunk, file);
                // Source order counts from 1 by first appearance and is separate from chunk
                // numbers. E.g. chunks 1 and 3 in file A and chunk 2 in file B give A order 1 and
                // B order 2.
                data.setOrder(bySource.size() + 1);
                bySource.put(key, data);
            }
            // Each item keeps the chunk's number within the task, without the session offset, and
            // its page.
            data.getChunkItems().add(new KnowledgeCitationData.ChunkItem(chunkId, orders.get(chunkId), chunk.getPage()));
        }
        result.addAll(bySource.values());
        return result;
    }

    /**
     * The citations in the form given to API callers: each source with its cited chunks (number
     * within the task, text and page).
     */
    public static List<APIReferenceData> boxCitationInfoToAPIService(List<KnowledgeCitationData> citationInfos) {
        List<APIReferenceData> result = new ArrayList<>();
        if (citationInfos == null || citationInfos.isEmpty()) {
            return result;
        }
        List<Long> chunkIds = new ArrayList<>();
        for (KnowledgeCitationData data : citationInfos) {
            for (KnowledgeCitationData.ChunkItem item : data.getChunkItems()) {
                if (item.getChunkId() != null) {
                    chunkIds.add(item.getChunkId());
                }
            }
        }
        Map<Long, String> texts = new LinkedHashMap<>();
        if (!chunkIds.isEmpty()) {
            try {
                // Chunk texts are loaded in one call, without the task cache. On failure the
                // references are still built, with null texts.
                List<Chunk> chunks = ChunkService.getByList(chunkIds);
                if (chunks != null) {
                    for (Chunk chunk : chunks) {
                        if (chunk != null && chunk.getId() != null) {
                            texts.put(chunk.getId(), chunk.getChunk());
                        }
                    }
                }
            } catch (RuntimeException e) {
                log.warn("load cited chunks failed: " + e.getMessage());
            }
        }
        for (KnowledgeCitationData data : citationInfos) {
            APIReferenceData reference = new APIReferenceData();
            reference.setOrder(data.getOrder());
            reference.setTitle(data.getTitle());
            reference.setSource(data.getSource());
            reference.setUrl(data.getLinkUrl());
            // A fileId of 0, which newCitation sets for a chunk without a file, becomes null.
            reference.setFileId(data.getFileId() > 0 ? String.valueOf(data.getFileId()) : null);
            List<ChunkData> chunkDataList = new ArrayList<>();
            for (KnowledgeCitationData.ChunkItem item : data.getChunkItems()) {
                chunkDataList.add(new ChunkData(item.getChunkOrder(), texts.get(item.getChunkId()), item.getPage()));
            }
            reference.setChunks(chunkDataList);
            result.add(reference);
        }
        return result;
    }

    /**
     * Keeps, for each file of the retrieval content cached for the task, its name, type and
     * address, which the file preview reads instead of the document table.
     */
    public static void cacheFilePreviewParams(String chatSessionId, String keyPrefix, String taskId) {
        if (StringUtils.isEmpty(chatSessionId) || StringUtils.isEmpty(taskId)) {
            return;
        }
        // The retrieval content is a JSON array of search items, cached under keyPrefix + taskId
        // in the session's engine cache.
        String content = EngineCache.getAppCache(chatSessionId).get(keyPrefix + taskId, String.class);
        if (StringUtils.isEmpty(content)) {
            return;
        }
        List<CustomGaiRepoSearchData> items;
        try {
            items = JSON.parseArray(content, CustomGaiRepoSearchData.class);
        } catch (RuntimeException e) {
            log.warn("cached retrieval content unreadable: " + e.getMessage());
            return;
        }
        if (items == null) {
            return;
        }
        IAppCache fileCache = EngineCache.getAppCacheForFile();
        Set<Long> done = new HashSet<>();
        for (CustomGaiRepoSearchData item : items) {
            Long fileId = item.getFileId();
            // done keeps only the first item of each file; later items of the same file are
            // ignored.
            if (fileId == null || !done.add(fileId)) {
                continue;
            }
            FilePreviewParams params = new FilePreviewParams();
            String name = StringUtils.isNotEmpty(item.getFileName()) ? item.getFileName() : item.getTitle();
            params.setFileName(name);
            // The type is the lower-cased text after the last dot of the name, e.g. "Plan.PDF"
            // gives "pdf". A name without a dot, or one ending in a dot, gives null.
            params.setFileType(extensionOf(name));
            // A stored file path is turned into a download address; otherwise the item's own url
            // is used.
            params.setFileUrl(StringUtils.isNotEmpty(item.getFilePath()) ? FilePreviewService.getDownloadUrl(item.getFilePath()) : item.getUrl());
            // Keyed by the file id alone, so a later task that has the same file overwrites the
            // entry.
            fileCache.put("filePreview" + fileId, JSON.toJSONString(params));
        }
    }

    private static KnowledgeCitationData newCitation(Chunk chunk, RepoFileVO file) {
        KnowledgeCitationData data = new KnowledgeCitationData();
        // The file's source wins over the chunk's; when neither has one, the source is "other".
        String source = file != null && StringUtils.isNotEmpty(file.getSource()) ? file.getSource() : chunk.getSource();
        data.setSource(StringUtils.isEmpty(source) ? "other" : source);
        data.setFileId(chunk.getFileId() == null ? 0L : chunk.getFileId());
        String title;
        String url;
        // doc and code files prefer the file name and a preview address built from the path. Other
        // files prefer their title and url, falling back to the chunk's url.
        if (file != null && ("doc".equals(data.getSource()) || "code".equals(data.getSource()))) {
            title = StringUtils.isNotEmpty(file.getName()) ? file.getName() : file.getTitle();
            url = StringUtils.isNotEmpty(file.getPath()) ? FilePreviewService.getPreviewUrl(file.getPath()) : file.getUrl();
        } else if (file != null) {
            title = StringUtils.isNotEmpty(file.getTitle()) ? file.getTitle() : file.getName();
            url = StringUtils.isNotEmpty(file.getUrl()) ? file.getUrl() : chunk.getUrl();
        } else {
            title = chunk.getTitle();
            url = chunk.getUrl();
        }
        // An empty title falls back to the chunk's title, and a null url becomes an empty string.
        data.setTitle(StringUtils.isEmpty(title) ? chunk.getTitle() : title);
        data.setLinkUrl(url == null ? "" : url);
        return data;
    }

    /**
     * Whether a text of numbers only is the content of a citation marker rather than an answer:
     * some of its numbers are among the retrieved chunk ids, or, when these are unknown, all of
     * them are as long as stored ids.
     */
    private static boolean isCitation(String ids, Set<Long> allowed) {
        // With allowed ids, one allowed number is enough. Without them, every number must have at
        // least 6 digits: "123456, 234567" is a citation, "2023 12" is not.
        Matcher m = ID.matcher(ids);
        boolean any = false;
        boolean allLong = true;
        while (m.find()) {
            String id = m.group();
            if (allowed != null) {
                try {
                    if (allowed.contains(Long.parseLong(id))) {
                        return true;
                    }
                } catch (NumberFormatException e) {
                    // not an id
                }
            }
            any = true;
            allLong = allLong && id.length() >= MIN_STORED_ID_LENGTH;
        }
        // With a filter and no allowed number, the result is false even for long numbers.
        return allowed == null && any && allLong;
    }

    private static String replaceMarkers(Pattern pattern, String text, Set<Long> allowed, Map<Long, Integer> orders, int offset) {
        Matcher m = pattern.matcher(text);
        // appendReplacement takes a StringBuffer here. quoteReplacement makes the superscript text
        // literal, so no character in it is read as a group reference.
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            // A marker whose ids are all dropped is replaced by an empty string, which removes it
            // from the text.
            m.appendReplacement(sb, Matcher.quoteReplacement(toSup(m.group(1), allowed, orders, offset)));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * A new id gets the next number after those already in orders, so numbers follow first
     * citation across all calls of the task. The offset is added only to the printed number: e.g.
     * offset 3, empty orders and ids "55, 77, 55" give <sup>[4]</sup><sup>[5]</sup> and orders
     * {55: 1, 77: 2}.
     */
    private static String toSup(String ids, Set<Long> allowed, Map<Long, Integer> orders, int offset) {
        StringBuilder sb = new StringBuilder();
        Set<Integer> written = new HashSet<>();
        Matcher m = ID.matcher(ids);
        while (m.find()) {
            long id;
            try {
                id = Long.parseLong(m.group());
            } catch (NumberFormatException e) {
                // Digit runs too long for a long are skipped.
                continue;
            }
            if (allowed != null && !allowed.contains(id)) {
                continue;
            }
            Integer order = orders.get(id);
            if (order == null) {
                order = orders.size() + 1;
                orders.put(id, order);
            }
            // An id repeated within one marker prints its superscript once.
            if (written.add(order)) {
                sb.append("<sup>[").append(order + offset).append("]</sup>");
            }
        }
        return sb.toString();
    }

    private static int currentSupIndex(String chatSessionId) {
        // A missing or non-numeric offset counts as 0.
        String value = FlowCacheData.getCache(chatSessionId, SUP_INDEX_KEY);
        if (StringUtils.isEmpty(value)) {
            return 0;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static Map<Long, Integer> loadOrders(String chatSessionId, String taskId) {
        String json = EngineCache.getAppCache(chatSessionId).get(CITATION_KEY_PREFIX + taskId, String.class);
        Map<Long, Integer> orders = new LinkedHashMap<>();
        if (StringUtils.isEmpty(json)) {
            return orders;
        }
        JSONObject object = JSON.parseObject(json);
        List<Map.Entry<String, Object>> entries = new ArrayList<>(object.entrySet());
        // Sorting by number restores the insertion order that toSup relies on when it assigns
        // orders.size() + 1, however the parsed object orders its keys.
        entries.sort((a, b) -> Integer.compare(toInt(a.getValue()), toInt(b.getValue())));
        for (Map.Entry<String, Object> entry : entries) {
            orders.put(Long.valueOf(entry.getKey()), toInt(entry.getValue()));
        }
        return orders;
    }

    private static void saveOrders(String chatSessionId, String taskId, Map<Long, Integer> orders) {
        // An empty map is not written, so a task with no citations leaves no cache entry.
        if (orders.isEmpty()) {
            return;
        }
        Map<String, Integer> json = new LinkedHashMap<>();
        orders.forEach((k, v) -> json.put(String.valueOf(k), v));
        EngineCache.getAppCache(chatSessionId).put(CITATION_KEY_PREFIX + taskId, JSON.toJSONString(json));
    }

    private static int toInt(Object value) {
        // Numbers are read directly; any other value is parsed from its text.
        return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(String.valueOf(value));
    }

    private static String extensionOf(String name) {
        if (name == null) {
            return null;
        }
        int dot = name.lastIndexOf('.');
        return dot < 0 || dot == name.length() - 1 ? null : name.substring(dot + 1).toLowerCase();
    }

    private static DLock lockOf(String chatSessionId, String taskId) {
        // One lock per session and task, so different tasks are numbered independently.
        return DLock.create("gai-citation-" + chatSessionId + "-" + taskId);
    }
}
