/*
 * Caches the LLM data of each execution of a workflow node in a remote hash-style cache, keyed by
 * account, round and node, with the execution number as the field. It also keeps two per-server
 * maps: a local cache of whole node maps and a blacklist of node keys found empty. Writes
 * serialize the record to JSON. Above 512KB of UTF-8 the JSON is split into 256KB chunks under a
 * separate per-execution batch key, and the node field holds only a batch metadata record. Reads
 * by node check the blacklist, then the local cache, then the remote cache, and remote reads
 * reassemble chunked records through retrieveBatchedNodeData. The store method clears both local
 * entries afterwards, so this server's next read goes remote.
 */
package kd.ai.gai.core.flow.var.round.cache;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.ai.gai.core.flow.var.round.model.RoundNodeData;
import kd.ai.gai.core.flow.var.round.model.RoundNodeLLMData;
import kd.ai.gai.core.flow.var.round.proxy.CacheProxy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 节点LLM数据缓存管理器
 * 负责缓存和管理节点各次执行的LLM数据信息。
 * 该缓存按账户、轮次和节点进行组织，以支持高效的数据检索和管理。
 * 支持大数据量存储，自动分批处理超大数据
 *
 */
public class RoundNodeLLMDataCache {
    private static final Log log = LogFactory.getLog(RoundNodeLLMDataCache.class);

    /**
     * 节点LLM数据的缓存键前缀
     */
    private static final String CACHE_KEY_NODE_LLM_DATA = "ai:rt:node:llm:data";

    /**
     * 节点数据分批存储的缓存键前缀
     */
    private static final String CACHE_KEY_NODE_LLM_BATCH_DATA = "ai:rt:node:execution:llm:batch:data";

    /**
     * 单个缓存值的最大大小（字节）- 512KB
     */
    private static final int MAX_SINGLE_STORAGE_SIZE = 512 * 1024;

    /**
     * 分批存储时每批的大小（字节）- 256KB
     */
    private static final int BATCH_CHUNK_SIZE = 256 * 1024;

    /**
     * 黑名单缓存值：表示键存在但无有效数据
     */
    private static final String BLACKLIST_VALUE_IS_EMPTY = "isEmpty";

    /**
     * 远程缓存代理
     */
    private final CacheProxy remoteCache;

    /**
     * 本地内存缓存
     */
    private final LocalMemoryCache localCache;

    /**
     * 黑名单缓存
     */
    private final LocalMemoryCache localCacheBlacklist;

    /**
     * 生成节点LLM数据的键
     *
     * @param accountId 账户ID
     * @param roundId   轮次ID
     * @param nodeId    节点ID
     * @return 生成的缓存键
     */
    private String generateRoundNodeLLMDataKey(String accountId, String roundId, String nodeId) {
        // Main key holding one field per execution number; for account a1, round r1 and node n1 it
        // is a1:ai:rt:node:llm:data:r1:n1. Every execution of the node shares this key, so
        // removing it drops all executions at once.
        return accountId + ":" +
                CACHE_KEY_NODE_LLM_DATA + ":" +
                roundId + ":" +
                nodeId;
    }

    /**
     * 生成节点批次LLM数据的键
     *
     * @param accountId   账户ID
     * @param roundId     轮次ID
     * @param nodeId      节点ID
     * @param executionId 节点执行次数
     * @return 生成的缓存键
     */
    private String generateRoundNodeLLMExecutionBatchDataKey(
            String accountId, String roundId, String nodeId, String executionId) {
        // Chunk key for one execution, whose fields 0, 1, 2 and so on hold consecutive pieces of
        // the JSON. The different prefix and the extra execution segment keep chunks of different
        // executions apart and away from the main key.
        return accountId + ":" +
                CACHE_KEY_NODE_LLM_BATCH_DATA + ":" +
                roundId + ":" +
                nodeId + ":" +
                executionId;
    }

    /**
     * 构造函数
     *
     * @param remoteCache         远程缓存代理
     * @param localCache          本地缓存
     * @param localCacheBlacklist 黑名单缓存
     */
    public RoundNodeLLMDataCache(CacheProxy remoteCache,
                                 LocalMemoryCache localCache,
                                 LocalMemoryCache localCacheBlacklist) {
        this.remoteCache = remoteCache;
        this.localCache = localCache;
        this.localCacheBlacklist = localCacheBlacklist;
    }

    /**
     * 构造函数
     *
     * @param remoteCache         远程缓存
     * @param localCache          本地缓存
     * @param localCacheBlacklist 黑名单缓存
     * @deprecated 构造函数
     */
    @Deprecated
    public RoundNodeLLMDataCache(DistributeSessionlessCache remoteCache,
                                 LocalMemoryCache localCache,
                                 LocalMemoryCache localCacheBlacklist) {
        // Wraps the distributed cache in a CacheProxy so the rest of the class works through the
        // proxy methods alone.
        this.remoteCache = CacheProxy.createInstance(remoteCache);
        this.localCache = localCache;
        this.localCacheBlacklist = localCacheBlacklist;
    }

    /**
     * 存储节点LLM数据（支持大数据分批存储）
     */
    public void storeNodeLLMDataWithBatching(String accountId,
                                             String roundId,
                                             RoundNodeLLMData nodeLLMData,
                                             int expirationHours) {
        // 1. 获取节点ID和执行次数信息
        String nodeId = nodeLLMData.getNodeId();
        int executionId = nodeLLMData.getExecutionId();

        // 2. 将节点数据存储到缓存中
        String nodeExecutionLLMDataKey = generateRoundNodeLLMDataKey(accountId, roundId, nodeId);
        // The record is serialized once, and the same JSON string feeds the size check, the
        // chunking and the fallback write.
        String nodeDataJson = JSONObject.toJSONString(nodeLLMData);

        // 3. 检查数据大小（使用UTF-8编码计算字节大小）
        int dataSize = nodeDataJson.getBytes(StandardCharsets.UTF_8).length;

        try {
            // The threshold compares UTF-8 bytes, not characters: 300,000 Chinese characters are
            // about 900,000 bytes, above 524,288, and take the chunked path.
            if (dataSize <= MAX_SINGLE_STORAGE_SIZE) {
                // 数据较小，直接存储（不压缩）
                remoteCache.put(nodeExecutionLLMDataKey,
                        String.valueOf(executionId),
                        nodeDataJson,
                        expirationHours,
                        TimeUnit.HOURS);
                log.debug("Direct storage for nodeId: {} ({}KB)", nodeId, dataSize / 1024);
            } else {
                // 数据大，分批存储
                log.info("Large node data detected ({}KB), using batch storage for nodeId: {}",
                        dataSize / 1024, nodeId);

                // 分批处理
                List<String> chunks = splitDataIntoChunks(nodeDataJson, BATCH_CHUNK_SIZE);
                // Worked case: a 614,400-byte JSON exceeds 524,288 and, when no boundary has to
                // move back, splits into 262,144, 262,144 and 90,112 bytes, so the metadata
                // records 3 chunks and the full byte size.
                RoundNodeData.BatchStorageMetadata nodeBatchMeta = new RoundNodeData.BatchStorageMetadata(
                        true, roundId, nodeId, chunks.size(), dataSize);

                // 存储各个数据块
                String nodeExecutionBatchLLMDataKey = generateRoundNodeLLMExecutionBatchDataKey(accountId, roundId, nodeId, String.valueOf(executionId));
                // The chunks are written before the metadata, so a reader that finds the batch
                // flag also finds all chunks.
                for (int i = 0; i < chunks.size(); i++) {
                    // Chunk i goes to field i of the batch key with the same expiry as the
                    // metadata, matching the 0..n-1 index loop that reads them back.
                    remoteCache.put(nodeExecutionBatchLLMDataKey,
                            String.valueOf(i), chunks.get(i),
                            expirationHours,
                            TimeUnit.HOURS);
                }

                // 存储批次元数据到原始键
                remoteCache.put(nodeExecutionLLMDataKey,
                        String.valueOf(executionId),
                        JSON.toJSONString(new RoundNodeData(nodeBatchMeta)),
                        expirationHours,
                        TimeUnit.HOURS);
                log.debug("Successfully stored node data in {} batches for nodeId: {}", chunks.size(), nodeId);
            }
        } catch (Exception e) {
            log.error("Failed to store node data with batching for nodeId: " + nodeId, e);
            // 降级处理：尝试直接存储（可能会失败）
            try {
                // This write puts the full JSON into the execution field whatever its size; chunks
                // already written stay under the batch key until they expire or are deleted.
                remoteCache.put(nodeExecutionLLMDataKey,
                        String.valueOf(executionId),
                        nodeDataJson,
                        expirationHours,
                        TimeUnit.HOURS);
                log.warn("Fallback to direct storage for nodeId: {}", nodeId);
            } catch (Exception fallbackEx) {
                log.error("All storage strategies failed for nodeId: " + nodeId, fallbackEx);
            }
        }
        // Both local entries are dropped even when every write failed, so an old empty marker or
        // node map on this server cannot hide the new data; other servers keep their own local
        // entries.
        localCacheBlacklist.remove(nodeExecutionLLMDataKey);
        localCache.remove(nodeExecutionLLMDataKey);
    }

    /**
     * 判断节点LLM数据是否存在
     *
     * @param accountId 账户ID
     * @param roundId   轮次ID
     * @param nodeId    节点ID
     * @return 节点LLM数据是否存在
     */
    public boolean isExists(
            String accountId, String roundId, String nodeId) {
        String nodeExecutionDataKey = generateRoundNodeLLMDataKey(accountId, roundId, nodeId);
        // Checks only that the main key exists remotely and ignores both local maps, so it can be
        // true while findRoundNodeDataByNodeId still returns an empty map from the blacklist.
        return remoteCache.contains(nodeExecutionDataKey);
    }


    /**
     * 根据节点ID查询节点数据
     *
     * @param accountId 账户ID
     * @param roundId   轮次ID
     * @param nodeId    节点ID
     * @return 轮次节点执行数据
     */
    public Map<String, RoundNodeLLMData> findRoundNodeDataByNodeId(
            String accountId, String roundId, String nodeId) {
        // Null identifiers return null, unlike the not-found and error cases below, which return
        // an empty map.
        if (accountId == null || roundId == null || nodeId == null) {
            log.warn("Invalid parameters for getSingleNodeVariables");
            return null;
        }
        String nodeExecutionDataKey = generateRoundNodeLLMDataKey(accountId, roundId, nodeId);
        try {
            // The blacklist is checked before the local cache. A key marked empty here returns an
            // empty map without a remote lookup, even if another server stores data later, for as long as the
            // blacklist entry lasts.
            boolean hasBlacklist = localCacheBlacklist.contains(nodeExecutionDataKey);
            if (hasBlacklist) {
                return new HashMap<>(0);
            }
            Object localResult = localCache.get(nodeExecutionDataKey);
            if (localResult != null) {
                // The value found here was put by this method after a remote read, as a map from
                // execution number to record.
                return (Map<String, RoundNodeLLMData>) localResult;
            }
            Map<String, RoundNodeLLMData> remoteResult = findRoundNodeDataByNodeIdFromRemote(accountId, roundId, nodeId, nodeExecutionDataKey);
            if (remoteResult == null) {
                // A missing or empty remote hash marks the key empty on this server, so repeated
                // lookups skip the remote call until a store on this server removes the marker.
                localCacheBlacklist.put(nodeExecutionDataKey, BLACKLIST_VALUE_IS_EMPTY);
                return new HashMap<>(0);
            }
            // The reassembled map is cached whole; a later store on this server evicts it, but a
            // store on another server does not.
            localCache.put(nodeExecutionDataKey, remoteResult);
            return remoteResult;
        } catch (Exception e) {
            // Any failure, such as one execution's JSON failing to parse, also blacklists the key,
            // so one bad field hides all executions of the node on this server.
            localCacheBlacklist.put(nodeExecutionDataKey, BLACKLIST_VALUE_IS_EMPTY);
            log.error("Failed to get single node variables for nodeId: " + nodeId, e);
            return new HashMap<>(0);
        }
    }

    /**
     * Returns null only when the remote hash is absent or empty; otherwise it returns a map keyed
     * by execution number as a string, skipping fields whose JSON parses to null, so that map can
     * be empty.
     */
    private Map<String, RoundNodeLLMData> findRoundNodeDataByNodeIdFromRemote(String accountId, String roundId, String nodeId, String nodeExecutionDataKey) {
        // 1. 获取节点所有执行的数据
        Map<String, String> nodeDataMap = remoteCache.getAll(nodeExecutionDataKey);

        // 2. 检查是否有数据
        if (nodeDataMap == null || nodeDataMap.isEmpty()) {
            log.debug("No data found for nodeId: {} in round: {}", nodeId, roundId);
            return null;
        }

        Map<String, RoundNodeLLMData> roundNodeDataMap = new HashMap<>(nodeDataMap.size());
        for (Map.Entry<String, String> entry : nodeDataMap.entrySet()) {
            // 3. 从缓存获取节点数据JSON
            String executionId = entry.getKey();
            String nodeDataJson = entry.getValue();

            // 4. 反序列化节点数据
            RoundNodeLLMData roundNodeData = JSONObject.parseObject(nodeDataJson, RoundNodeLLMData.class);

            // 5. 处理分批数据
            if (roundNodeData != null) {
                // Field names are execution numbers, so parseInt rebuilds the int used to form the
                // chunk key; a non-numeric field throws to the caller's catch.
                roundNodeData = retrieveBatchedNodeData(accountId, roundId, nodeId, Integer.parseInt(executionId), roundNodeData);
                roundNodeDataMap.put(executionId, roundNodeData);
            }
        }
        return roundNodeDataMap;
    }

    /**
     * 根据执行ID查询节点数据
     *
     * @param accountId   账户ID
     * @param roundId     轮次ID
     * @param nodeId      节点ID
     * @param executionId 节点执行次数
     * @return 轮次节点执行数据
     */
    public RoundNodeLLMData findRoundNodeDataByExecutionId(String accountId,
                                                           String roundId,
                                                           String nodeId,
                                                           int executionId) {
        // 1. 参数验证
        if (accountId == null || roundId == null || nodeId == null) {
            log.warn("Invalid parameters for getSingleNodeVariables");
            return null;
        }
        try {
            // Reads a single field of the main key and bypasses the local cache and blacklist, so
            // it sees a remote write from any server at once.
            String nodeExecutionDataKey = generateRoundNodeLLMDataKey(accountId, roundId, nodeId);
            // 2. 获取指定执行的节点数据
            String nodeDataJson = remoteCache.get(nodeExecutionDataKey, String.valueOf(executionId));

            // 3. 检查是否有数据
            if (nodeDataJson == null || nodeDataJson.isEmpty()) {
                log.debug("No data found for nodeId: {} in round: {}", nodeId, roundId);
                return null;
            }

            // 4. 反序列化节点数据
            RoundNodeLLMData roundNodeData = JSONObject.parseObject(nodeDataJson, RoundNodeLLMData.class);
            // Directly stored records come back as parsed; chunked ones are replaced by the
            // reassembled record.
            return retrieveBatchedNodeData(accountId, roundId, nodeId, executionId, roundNodeData);
        } catch (Exception e) {
            log.error("Failed to get single node variables for nodeId: " + nodeId, e);
            return null;
        }
    }

    /**
     * 获取分批多次存储的节点数据（无解压缩）
     */
    private RoundNodeLLMData retrieveBatchedNodeData(String accountId, String roundId,
                                                     String nodeId, int executionId,
                                                     RoundNodeLLMData roundNodeData) {
        try {
            // 获取批次元数据
            RoundNodeLLMData.BatchStorageMetadata batchStorageMetadata = roundNodeData.getBatchStorageMetadata();
            // Records stored directly carry no batch flag and return unchanged; the branch below
            // is for the metadata record written by the chunked store path.
            if (batchStorageMetadata == null || !batchStorageMetadata.isBatch()) {
                return roundNodeData;
            }

            log.debug("Retrieving {} chunks for nodeId: {}",
                    batchStorageMetadata.getTotalChunks(), batchStorageMetadata.getNodeId());

            String nodeExecutionBatchLLMDataKey = generateRoundNodeLLMExecutionBatchDataKey(accountId, roundId, nodeId, String.valueOf(executionId));

            // 收集所有数据块
            Map<String, String> chunksMap = remoteCache.getAll(nodeExecutionBatchLLMDataKey);
            List<String> chunks = new ArrayList<>(chunksMap.size());
            // Chunks are taken by index 0..totalChunks-1 from the metadata rather than in hash
            // iteration order, which restores the order they were written in.
            for (int i = 0; i < batchStorageMetadata.getTotalChunks(); i++) {
                chunks.add(chunksMap.get(String.valueOf(i)));
            }

            // 组装完整数据（不需要解压缩）
            StringBuilder reconstructed = new StringBuilder();
            for (String chunk : chunks) {
                reconstructed.append(chunk);
            }

            // Because the split cut only at UTF-8 character starts, joining the decoded chunks
            // gives back the original JSON exactly.
            String result = reconstructed.toString();

            log.debug("Successfully reconstructed {}KB data from {} chunks for nodeId: {}",
                    result.getBytes(StandardCharsets.UTF_8).length / 1024,
                    batchStorageMetadata.getTotalChunks(), nodeId);

            // The rebuilt JSON is the full record, so the returned object replaces the
            // metadata-only one.
            return JSON.parseObject(result, RoundNodeLLMData.class);
        } catch (Exception e) {
            log.error("Failed to retrieve batched node data", e);
            // On any failure the caller gets the record parsed from the metadata JSON instead of
            // the full data, and no exception reaches it.
            return roundNodeData; // 返回原始数据作为降级处理
        }
    }

    /**
     * 删除节点数据的分批存储数据
     *
     * @param accountId   账户ID
     * @param roundId     轮次ID
     * @param nodeId      节点ID
     * @param executionId 节点执行次数
     */
    public void deleteExecutionLLMData(String accountId, String roundId, String nodeId, int executionId) {
        // 1. 删除原始键
        String nodeExecutionLLMDataKey = generateRoundNodeLLMDataKey(accountId, roundId, nodeId);
        // Removing the main key drops the fields of every execution of this node, not only
        // executionId; the local node map goes too, but any blacklist entry stays.
        remoteCache.remove(nodeExecutionLLMDataKey);
        localCache.remove(nodeExecutionLLMDataKey);

        // 2. 删除分批存储的数据块
        String nodeExecutionBatchLLMDataKey = generateRoundNodeLLMExecutionBatchDataKey(accountId, roundId, nodeId, String.valueOf(executionId));
        // Only this execution's chunk key is removed; chunk keys of other executions stay until
        // they expire or are deleted.
        remoteCache.remove(nodeExecutionBatchLLMDataKey);
    }

    /**
     * 删除节点数据的分批存储数据
     *
     * @param accountId 账户ID
     * @param roundId   轮次ID
     * @param nodeId    节点ID
     */
    public void deleteLLMData(String accountId, String roundId, String nodeId) {
        try {
            // 1. 无分批数据时直接删除原始键
            String nodeExecutionLLMDataKey = generateRoundNodeLLMDataKey(accountId, roundId, nodeId);
            // Whether chunk keys are looked up for every execution is decided from execution 0's
            // chunk key alone.
            String testNodeIteratorBatchDataKey = generateRoundNodeLLMExecutionBatchDataKey(accountId, roundId, nodeId, "0");
            boolean testExists = remoteCache.contains(testNodeIteratorBatchDataKey);
            // The local node map is dropped before any remote work, so this server re-reads on its
            // next lookup even if a remote delete below throws.
            localCache.remove(nodeExecutionLLMDataKey);
            if (!testExists) {
                remoteCache.remove(nodeExecutionLLMDataKey);
                return;
            }
            // 2. 删除分批存储的数据块
            Map<String, String> nodeDataJsons = remoteCache.getAll(nodeExecutionLLMDataKey);
            // Field names of the main key are the execution numbers, so the main key must survive
            // until every execution's chunk key has been removed from this list.
            for (Map.Entry<String, String> entry : nodeDataJsons.entrySet()) {
                String executionId = entry.getKey();
                String nodeIteratorBatchDataKey = generateRoundNodeLLMExecutionBatchDataKey(accountId,
                        roundId,
                        nodeId,
                        executionId);
                remoteCache.removeType(nodeIteratorBatchDataKey);
            }
            remoteCache.remove(nodeExecutionLLMDataKey);
            log.debug("Successfully deleted node data for nodeId: {}", nodeId);
        } catch (Exception e) {
            // Errors are logged and swallowed, so callers get no signal that keys may remain.
            log.error("Failed to delete node data for nodeId: " + nodeId, e);
        }
    }

    /**
     * 将数据分割成块
     *
     * @param data      原始数据
     * @param chunkSize 每块大小
     * @return 分割后的数据块列表
     * @throws Exception 当编码转换失败时
     */
    private List<String> splitDataIntoChunks(String data, int chunkSize) throws Exception {
        byte[] dataBytes = data.getBytes(StandardCharsets.UTF_8);
        List<String> chunks = new ArrayList<>(dataBytes.length);

        // Walks the UTF-8 bytes in steps of at most chunkSize, ending each chunk before a
        // continuation byte so every piece decodes to whole characters.
        for (int i = 0; i < dataBytes.length; ) {
            // Example: with chunkSize 262144, if byte 262144 is the second byte of a 3-byte
            // character starting at 262143, end moves back to 262143 and that character begins the
            // next chunk.
            int end = Math.min(i + chunkSize, dataBytes.length);
            // 避免在UTF-8多字节字符中间切分
            while (end < dataBytes.length && end > i + 1 && (dataBytes[end] & 0xC0) == 0x80) {
                // The end > i + 1 bound keeps every chunk at least one byte long, so the loop
                // always advances.
                end--;
            }
            byte[] chunkBytes = new byte[end - i];
            System.arraycopy(dataBytes, i, chunkBytes, 0, end - i);
            // Decoding each piece on its own loses nothing only because of the boundary adjustment
            // above; a cut inside a character would break it in both pieces.
            chunks.add(new String(chunkBytes, StandardCharsets.UTF_8));
            i = end;
        }
        return chunks;
    }
}
