/*
 * Stores knowledge-base text chunks as gai_text_chunk rows and reads them back by id. Callers that
 * gather chunks call batchConditionInsert, which flushes full lists through batchInsert and clears
 * them, and they call batchInsert directly for the remainder. batchInsert assigns ids, saves the
 * rows with status "A" and passes the same chunks to saveFulltext, which checks each repo's
 * isfulltext flag once per call and sends matching chunks to the full-text service. getByList
 * rebuilds chunks from stored rows in the caller's id order. getByListWithTaskCache first takes
 * chunks from a task's cached retrieval JSON and falls back to getByList for ids the cache lacks.
 */
package kd.ai.gai.core.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.domain.dto.repo.RepoFulltextData;
import kd.ai.gai.core.engine.EngineCache;
import kd.ai.gai.core.rag.service.IRepoFulltextService;
import kd.ai.gai.core.rag.service.RepoFulltextServiceHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 知识库分块存储
 * The chunks of document knowledge bases: rows of gai_text_chunk (status "A" until embedded).
 * Chunks of repos with full-text search enabled (gai_repo_info.isfulltext) are also written to
 * the full-text index; their vectors are written later by the embedding step.
 */
public class ChunkService {

    private static final Log logger = LogFactory.getLog(ChunkService.class);

    private static final String ENTITY = "gai_text_chunk";

    /**
     * Chunks gathered by the parsers are saved whenever this many are waiting.
     */
    public static final int BATCH_SIZE = 100;

    /**
     * Characters of the chunk text kept in the short "content" field; "content_tag" keeps it all.
     */
    private static final int CONTENT_PREVIEW = 200;

    /**
     * Columns read back by getByList; status, content and strigtotal are not read, so a rebuilt
     * chunk's text comes from content_tag.
     */
    private static final String SELECT_FIELDS = "id,repoid,fileid,pageid,order,source,businessId,title,url,content_tag,code_content_tag";

    private ChunkService() {
    }

    /**
     * Saves and clears the list once it holds BATCH_SIZE chunks or more; a shorter list is left
     * for a later call or for {@link #batchInsert}.
     */
    public static void batchConditionInsert(List<Chunk> chunks) {
        // With exactly BATCH_SIZE (100) chunks the list is saved, while 99 stay waiting; clearing
        // after the save lets the caller keep appending to the same list.
        if (chunks != null && chunks.size() >= BATCH_SIZE) {
            batchInsert(chunks);
            chunks.clear();
        }
    }

    /**
     * Saves the chunks (the list itself is left as it is). Chunks without an id get a new one,
     * which is set on them.
     */
    public static void batchInsert(List<Chunk> chunks) {
        if (chunks == null || chunks.isEmpty()) {
            return;
        }
        // One id is reserved for every chunk up front, even though only chunks lacking an id use
        // theirs; ids[i] pairs with chunks.get(i).
        long[] ids = ORM.create().genLongIds(ENTITY, chunks.size());
        DynamicObject[] rows = new DynamicObject[chunks.size()];
        for (int i = 0; i < chunks.size(); i++) {
            Chunk chunk = chunks.get(i);
            // Both null and 0 count as missing, so a chunk carrying id 0 also gets a generated id;
            // the id is written back onto the chunk so that saveFulltext and the caller see the
            // stored id.
            if (chunk.getId() == null || chunk.getId() == 0L) {
                chunk.setId(ids[i]);
            }
            // A null chunk text is saved as "" so that the length and substring below cannot fail.
            String text = chunk.getChunk() == null ? "" : chunk.getChunk();
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            row.set("id", chunk.getId());
            row.set("repoid", chunk.getRepositoryId());
            row.set("fileid", chunk.getFileId());
            row.set("pageid", chunk.getPage());
            row.set("order", chunk.getOrder());
            row.set("source", chunk.getSource());
            row.set("businessId", chunk.getBusinessId());
            row.set("title", chunk.getTitle());
            row.set("url", chunk.getUrl());
            row.set("status", "A");
            // Example: a 350-character text gives a 200-character content, the full 350 characters
            // in content_tag and a strigtotal of 350.
            row.set("content", text.length() > CONTENT_PREVIEW ? text.substring(0, CONTENT_PREVIEW) : text);
            row.set("content_tag", text);
            row.set("code_content_tag", chunk.getKdCode());
            row.set("strigtotal", (long) text.length());
            rows[i] = row;
        }
        // The table rows are written before the full-text index, so index entries carry ids that
        // are already saved.
        SaveServiceHelper.save(rows);
        saveFulltext(chunks);
        // The logged repoId comes from the first chunk only; the list is known to be non-empty
        // here.
        logger.info("【知识库-分块】保存块数据 {} 条，repoId:{}", chunks.size(), chunks.get(0).getRepositoryId());
    }

    /**
     * Writes the chunks of full-text repos to the full-text index, creating the index when it is
     * missing.
     */
    private static void saveFulltext(List<Chunk> chunks) {
        // Per-call map from repo id to its isfulltext flag, so each repo is queried once however
        // many of its chunks are in the batch.
        Map<Long, Boolean> fulltextRepos = new HashMap<>(4);
        List<RepoFulltextData> datas = new ArrayList<>(chunks.size());
        for (Chunk chunk : chunks) {
            Long repoId = chunk.getRepositoryId();
            // A chunk without a repo id cannot be checked against gai_repo_info and is not
            // indexed.
            if (repoId == null) {
                continue;
            }
            boolean fulltext = fulltextRepos.computeIfAbsent(repoId, ChunkService::isFulltextRepo);
            if (fulltext) {
                // A missing file id is sent as 0; the chunk id is the one batchInsert has just
                // ensured.
                RepoFulltextData data = new RepoFulltextData(repoId, chunk.getFileId() == null ? 0L : chunk.getFileId(),
                        chunk.getId(), chunk.getChunk());
                data.setTitle(chunk.getTitle());
                datas.add(data);
            }
        }
        // When nothing needs indexing, the full-text service is not contacted at all.
        if (datas.isEmpty()) {
            return;
        }
        IRepoFulltextService fulltextService = RepoFulltextServiceHelper.getInstance();
        try {
            // An IOException from the liveness check or from index creation is only logged, and
            // batchSave is still attempted.
            if (!fulltextService.checkAlive()) {
                fulltextService.initRepoIndex();
            }
        } catch (java.io.IOException e) {
            logger.warn("【知识库-分块】全文索引检查异常：" + e.getMessage());
        }
        fulltextService.batchSave(datas);
    }

    private static boolean isFulltextRepo(Long repoId) {
        DynamicObject repo = QueryServiceHelper.queryOne("gai_repo_info", "isfulltext", new QFilter[]{new QFilter("id", "=", repoId)});
        // A repo with no row counts as not full-text.
        return repo != null && repo.getBoolean("isfulltext");
    }

    /**
     * The chunks with these ids, in the order of the ids (so a ranked id list keeps its ranking).
     * Ids without a chunk are left out.
     */
    public static List<Chunk> getByList(List<Long> ids) {
        // Returns a new list; for null or empty ids it stays empty and no query is run.
        List<Chunk> result = new ArrayList<>();
        if (ids == null || ids.isEmpty()) {
            return result;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY, SELECT_FIELDS, new QFilter[]{new QFilter("id", "in", ids)});
        // Lookup from id to rebuilt chunk; the query has no ordering, so the result is ordered
        // below by walking ids.
        Map<Long, Chunk> byId = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            Chunk chunk = new Chunk();
            chunk.setId(row.getLong("id"));
            chunk.setRepositoryId(row.getLong("repoid"));
            chunk.setFileId(row.getLong("fileid"));
            chunk.setPage(row.getInt("pageid"));
            chunk.setOrder(row.getInt("order"));
            chunk.setSource(row.getString("source"));
            Object businessId = row.get("businessId");
            // businessId is read as a raw object and converted through its text, so a stored null
            // stays null.
            chunk.setBusinessId(businessId == null ? null : Long.valueOf(businessId.toString()));
            chunk.setTitle(row.getString("title"));
            chunk.setUrl(row.getString("url"));
            chunk.setChunk(row.getString("content_tag"));
            chunk.setKdCode(row.getString("code_content_tag"));
            byId.put(chunk.getId(), chunk);
        }
        // Example: ids [7, 3, 9, 3] with rows for 3 and 7 give [7, 3, 3]; null and unfound ids are
        // dropped, and repeated ids repeat the chunk.
        for (Long id : ids) {
            Chunk chunk = id == null ? null : byId.get(id);
            if (chunk != null) {
                result.add(chunk);
            }
        }
        return result;
    }

    /**
     * Like {@link #getByList}, but first from the knowledge a task cited: the JSON array cached in
     * the session's app cache under cacheTag + taskId (the retrieval items of the task, each with
     * chunkId, chunk, title, url, fileId, ...). Ids not found there are read from the store.
     */
    public static List<Chunk> getByListWithTaskCache(List<Long> ids, String chatSessionId, String taskId, String cacheTag) {
        List<Chunk> result = new ArrayList<>();
        if (ids == null || ids.isEmpty()) {
            return result;
        }
        // Chunks found so far, first from the cache and then from the store.
        Map<Long, Chunk> byId = new HashMap<>();
        // Without both a session id and a task id the cache is skipped, and every id is read
        // through getByList.
        if (StringUtils.isNotEmpty(chatSessionId) && StringUtils.isNotEmpty(taskId)) {
            String cached = EngineCache.getAppCache(chatSessionId).get(cacheTag + taskId, String.class);
            if (StringUtils.isNotEmpty(cached)) {
                try {
                    JSONArray items = JSON.parseArray(cached);
                    for (int i = 0; i < items.size(); i++) {
                        Object o = items.get(i);
                        if (!(o instanceof JSONObject)) {
                            continue;
                        }
                        JSONObject item = (JSONObject) o;
                        Long chunkId = item.getLong("chunkId");
                        // Items are kept only for requested ids, and the first item for an id wins
                        // over later duplicates.
                        if (chunkId == null || !ids.contains(chunkId) || byId.containsKey(chunkId)) {
                            continue;
                        }
                        Chunk chunk = new Chunk();
                        chunk.setId(chunkId);
                        chunk.setRepositoryId(item.getLong("repoId"));
                        chunk.setFileId(item.getLong("fileId"));
                        // getIntValue turns a missing page or order into 0, while the Long fields
                        // stay null when absent.
                        chunk.setPage(item.getIntValue("page"));
                        chunk.setOrder(item.getIntValue("order"));
                        chunk.setSource(item.getString("source"));
                        chunk.setBusinessId(item.getLong("businessId"));
                        chunk.setTitle(item.getString("title"));
                        chunk.setUrl(item.getString("url"));
                        chunk.setChunk(item.getString("chunk"));
                        chunk.setKdCode(item.getString("kdCode"));
                        byId.put(chunkId, chunk);
                    }
                } catch (Exception e) {
                    logger.warn("【知识库-分块】任务缓存的知识数据无法解析，改从数据库读取：" + e.getMessage());
                    // Any parse failure discards everything gathered from the cache, so all ids
                    // are then read from the store instead of mixing in partial cache data.
                    byId.clear();
                }
            }
        }
        // Ids absent from the cache, in request order and possibly repeated; putting getByList's
        // results into byId collapses the repeats.
        List<Long> missing = new ArrayList<>();
        for (Long id : ids) {
            if (id != null && !byId.containsKey(id)) {
                missing.add(id);
            }
        }
        if (!missing.isEmpty()) {
            for (Chunk chunk : getByList(missing)) {
                byId.put(chunk.getId(), chunk);
            }
        }
        // Same ordering rule as getByList, e.g. ids [5, 2] with 5 cached and 2 stored give [5, 2].
        for (Long id : ids) {
            Chunk chunk = id == null ? null : byId.get(id);
            if (chunk != null) {
                result.add(chunk);
            }
        }
        return result;
    }
}
