/*
 * Keeps each execution's data for a flow node within a round in a remote cache keyed by main key
 * plus field, with two local caches in front of the list read. A store serializes a RoundNodeData
 * to JSON carrying class names. Payloads up to 512KB go straight under the main key, with the
 * execution id as the field. Larger payloads are cut into UTF-8-safe 256KB chunks under a separate
 * batch key, and the main field then holds only batch metadata. Reads rebuild any field whose
 * metadata has the batch flag from its chunks, and stores and deletes drop the local entry for the
 * main key so the next list read reloads from remote.
 */
package kd.ai.gai.core.flow.var.round.cache;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.ai.gai.core.flow.var.round.model.RoundNodeData;
import kd.ai.gai.core.flow.var.round.proxy.CacheProxy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class RoundNodeDataCache {
    private static final Log log = LogFactory.getLog(RoundNodeDataCache.class);

    // 缓存key相关常量
    private static final String CACHE_KEY_NODE_DATA = "ai:rt:node:data";
    /**
     * Prefix of the batch key: one entry per node execution, whose fields are chunk indices "0",
     * "1", and so on.
     */
    private static final String CACHE_KEY_NODE_BATCH_DATA = "ai:rt:node:execution:batch:data";

    // 缓存相关常量 - 1MB = 1024KB = 1048576 字节
    private static final int MAX_SINGLE_STORAGE_SIZE = 512 * 1024; // 512KB，单次存储限制
    /**
     * Half the direct limit, so a payload just over 512KB still needs three chunks: 524289 bytes
     * gives 262144 + 262144 + 1.
     */
    private static final int BATCH_CHUNK_SIZE = 256 * 1024;       // 256KB，分片大小
    /**
     * Only the presence of a blacklist key is checked, through contains, so this value is just a
     * marker.
     */
    private static final String BLACKLIST_VALUE_IS_EMPTY = "isEmpty";

    // 远程缓存接口
    private final CacheProxy remoteCache;

    // 本地缓存：存储已获取的节点数据
    private final LocalMemoryCache localCache;
    // 本地缓存：存储无数据的节点数据key
    private final LocalMemoryCache localCacheBlacklist;

    /**
     * 生成节点数据存储到分布式缓存(ai:rt:node:data)的唯一key，格式为：
     * {环境ID}:ai:rt:node:data:{roundId}:{nodeId}
     *
     * @param accountId 环境ID，用于环境隔离
     * @param roundId   轮次ID，标识一次执行
     * @param nodeId    节点ID，标识具体节点
     * @return 存储节点数据的缓存key
     */
    private String generateRoundNodeExecutionDataKey(String accountId, String roundId, String nodeId) {
        // For example, account "a1", round "r1" and node "n1" give "a1:ai:rt:node:data:r1:n1". All
        // executions of that node share this one key as separate fields.
        return accountId + ":" + CACHE_KEY_NODE_DATA + ":" + roundId + ":" + nodeId;
    }

    /**
     * 生成节点执行批量数据存储到分布式缓存(ai:rt:node:execution:batch:data)的唯一key，格式为：
     * {环境ID}:ai:rt:node:execution:batch:data:{roundId}:{nodeId}:{executionId}
     *
     * @param accountId 环境ID，用于环境隔离
     * @param roundId   轮次ID，标识一次执行
     * @param nodeId    节点ID，标识具体节点
     * @param executionId 执行次数，用于区分相同节点的不同执行
     * @return 存储节点执行批量数据的缓存key
     */
    private String generateRoundNodeExecutionBatchDataKey(String accountId, String roundId, String nodeId, String executionId) {
        // Callers pass the execution id as a decimal string, either from String.valueOf(int) or
        // from a field name of the main key. The two must match, or delete and read miss the
        // chunks written by store.
        return accountId + ":" + CACHE_KEY_NODE_BATCH_DATA + ":" + roundId + ":" + nodeId + ":" + executionId;
    }

    /**
     * Both local caches are shared with whoever builds this object. The first holds whole lists
     * per main key, and the second holds main keys known to have no data.
     */
    public RoundNodeDataCache(CacheProxy remoteCache, LocalMemoryCache localCache, LocalMemoryCache localCacheBlacklist) {
        this.remoteCache = remoteCache;
        this.localCache = localCache;
        this.localCacheBlacklist = localCacheBlacklist;
    }

    /**
     * @deprecated 请使用RoundNodeDataCache(CacheProxy , LocalMemoryCache , LocalMemoryCache )
     */
    @Deprecated
    public RoundNodeDataCache(DistributeSessionlessCache remoteCache, LocalMemoryCache localCache, LocalMemoryCache localCacheBlacklist) {
        // Wraps the raw distributed cache so that the rest of the class only talks to CacheProxy.
        this.remoteCache = CacheProxy.createInstance(remoteCache);
        this.localCache = localCache;
        this.localCacheBlacklist = localCacheBlacklist;
    }

    /**
     * 存储单个节点数据，带分片机制
     * 实现对象分片分布式缓存存储，带分片机制
     * <p>
     * 分片存储机制说明：
     * <ul>
     *   <li>数据大小≤512KB：直接存储，一个key存储完整数据</li>
     *   <li>数据大小&gt;512KB：自动分片存储
     *     <ul>
     *       <li>元数据key：{环境ID}:ai:rt:node:data:{roundId}:{nodeId}（存储分片信息）</li>
     *       <li>数据key：{环境ID}:ai:rt:node:execution:batch:data:{roundId}:{nodeId}:{executionId}:*（存储实际分片数据）</li>
     *     </ul>
     *   </li>
     * </ul>
     *
     * @param accountId          环境ID，用于环境隔离
     * @param roundId            轮次ID，标识一次执行
     * @param nodeData           要存储的节点数据对象
     * @param expirationTimeHours 过期时间（小时）
     */
    public void storeNodeDataWithBatching(String accountId, String roundId, RoundNodeData nodeData,
                                          int expirationTimeHours) {
        String nodeId = nodeData.getNodeId();
        int executionId = nodeData.getExecutionId();

        String nodeExecutionDataKey = generateRoundNodeExecutionDataKey(accountId, roundId, nodeId);
        // WriteClassName embeds runtime type names in the JSON, so the readers' parseObject can
        // restore the concrete types of nested values.
        String nodeDataJson = JSONObject.toJSONString(nodeData, SerializerFeature.WriteClassName);
        // The limit is in bytes, not characters, so the size is taken in UTF-8. For example,
        // 200,000 CJK characters are 600,000 bytes and take the chunked path.
        int dataSize = nodeDataJson.getBytes(StandardCharsets.UTF_8).length;

        try {
            // The bound is inclusive: exactly 524288 bytes is still stored directly.
            if (dataSize <= MAX_SINGLE_STORAGE_SIZE) {
                // 直接存储
                localCache.remove(nodeExecutionDataKey);
                // The field is the execution id, so each execution of the node sits beside the
                // others under one key. A second store for the same execution replaces the earlier
                // value.
                remoteCache.put(nodeExecutionDataKey, String.valueOf(executionId), nodeDataJson,
                        expirationTimeHours, TimeUnit.HOURS);
                // Clearing the blacklist entry lets readers that earlier got an empty list see the
                // new data on their next call.
                localCacheBlacklist.remove(nodeExecutionDataKey);
                log.debug("Direct storage for nodeId: {} ({}KB)", nodeId, dataSize / 1024);

            } else {
                // 使用分片存储策略
                log.info("Large node data detected ({}KB), using batch storage for nodeId: {}",
                        dataSize / 1024, nodeId);

                // 将节点数据分配到多个批次
                List<String> chunks = splitDataIntoChunks(nodeDataJson, BATCH_CHUNK_SIZE);
                // The metadata records the chunk count, which the reader uses as its loop bound,
                // and the total byte size.
                RoundNodeData.BatchStorageMetadata nodeBatchMeta = new RoundNodeData.BatchStorageMetadata(
                        true, roundId, nodeId, chunks.size(), dataSize);
                // Including the execution id keeps chunks of different executions of the same node
                // from overwriting each other.
                String nodeIteratorBatchDataKey = generateRoundNodeExecutionBatchDataKey(accountId, roundId, nodeId, String.valueOf(executionId));
                for (int i = 0; i < chunks.size(); i++) {
                    // Chunks are written under indices 0 to n-1. For example, a 600KB payload
                    // (614400 bytes) becomes fields "0", "1" and "2", of 262144, 262144 and 90112
                    // bytes.
                    remoteCache.put(nodeIteratorBatchDataKey, String.valueOf(i), chunks.get(i),
                            expirationTimeHours, TimeUnit.HOURS);
                }
                localCache.remove(nodeExecutionDataKey);
                // The metadata entry takes the execution's field under the main key, in place of
                // the data itself. It is written after the chunks, so a reader that finds the
                // batch flag also finds all chunks.
                remoteCache.put(nodeExecutionDataKey, String.valueOf(executionId), JSON.toJSONString(new RoundNodeData(nodeBatchMeta)),
                        expirationTimeHours, TimeUnit.HOURS);
                // Same as the direct path: drop the blacklist mark only once the metadata is in
                // place.
                localCacheBlacklist.remove(nodeExecutionDataKey);

                log.debug("Successfully stored node data in {} batches for nodeId: {}",
                        chunks.size(), nodeId);
            }
        } catch (Exception e) {
            // Any exception from either branch lands here. The fallback then writes the full JSON
            // under the main key whatever its size.
            log.error("Failed to store node data with batching for nodeId: " + nodeId, e);
            // 即使批次存储失败，也尝试直接存储作为降级策略
            try {
                localCache.remove(nodeExecutionDataKey);
                remoteCache.put(nodeExecutionDataKey, String.valueOf(executionId), nodeDataJson,
                        expirationTimeHours, TimeUnit.HOURS);
                log.warn("Fallback to direct storage for nodeId: {}", nodeId);
            } catch (Exception fallbackEx) {
                // Both failures are only logged, and the method returns normally, so callers get
                // no signal that nothing was stored.
                log.error("All storage strategies failed for nodeId: " + nodeId, fallbackEx);
            }
        }
    }

    /**
     * 获取指定节点在轮次中的所有执行数据
     * 实现对象分片分布式缓存获取，带分片机制
     *
     * <p>获取流程说明：
     * <ol>
     *   <li>从缓存key：{环境ID}:ai:rt:node:data:{roundId}:{nodeId}中获取节点数据</li>
     *   <li>如果数据是分片存储（BatchStorageMetadata.isBatch()=true）：
     *     <ul>
     *       <li>从数据key：{环境ID}:ai:rt:node:execution:batch:data:{roundId}:{nodeId}:{executionId}获取所有分片</li>
     *       <li>重组所有分片数据</li>
     *       <li>反序列化为RoundNodeData对象</li>
     *     </ul>
     *   </li>
     *   <li>如果数据是直接存储：直接反序列化返回结果</li>
     * </ol>
     *
     * @param accountId 环境ID，用于隔离不同环境的缓存数据
     * @param roundId   轮次ID，标识特定执行
     * @param nodeId    节点ID，标识要查询的节点
     * @return 节点执行数据列表，按executionId升序排列；如果不存在或获取失败则返回空列表，参数为null时返回null
     */
    public List<RoundNodeData> findRoundNodeDataByNodeId(String accountId, String roundId, String nodeId) {
        // Null arguments yield null, while a missing or unreadable node yields an empty list, so
        // callers must handle both.
        if (accountId == null || roundId == null || nodeId == null) {
            log.warn("Invalid parameters for getSingleNodeVariables");
            return null;
        }
        String nodeExecutionDataKey = generateRoundNodeExecutionDataKey(accountId, roundId, nodeId);
        try {
            // A blacklisted key returns empty without a remote call. The mark stays until a store
            // for this key removes it.
            boolean hasBlacklist = localCacheBlacklist.contains(nodeExecutionDataKey);
            if (hasBlacklist) {
                return new ArrayList<>(0);
            }
            // 1. 优先查本地缓存
            Object localResult = localCache.get(nodeExecutionDataKey);
            if (localResult != null) {
                // The local cache for this key only ever receives the lists put below, so the
                // unchecked cast holds for entries written by this class.
                return (List<RoundNodeData>) localResult;
            }
            // 2. 查远程缓存
            List<RoundNodeData> remoteResult = findRoundNodeDataByNodeIdFromRemote(accountId, roundId, nodeId, nodeExecutionDataKey);
            // Null here means the main key had no fields, so the node is marked empty to spare
            // later remote calls.
            if (remoteResult == null) {
                localCacheBlacklist.put(nodeExecutionDataKey, BLACKLIST_VALUE_IS_EMPTY);
                return new ArrayList<>(0);
            }
            // 3. 放入本地缓存
            localCache.put(nodeExecutionDataKey, remoteResult);
            return remoteResult;
        } catch (Exception e) {
            // 如果失败，放入空值黑名单
            localCacheBlacklist.put(nodeExecutionDataKey, BLACKLIST_VALUE_IS_EMPTY);
            log.error("Failed to get single node variables for nodeId: " + nodeId, e);
        }
        // Reached only after an exception, which has already blacklisted the key, so repeated
        // failures return empty without retrying remote.
        return new ArrayList<>(0);
    }

    /**
     * 从远程缓存批量获取节点数据（带空值处理）
     */
    private List<RoundNodeData> findRoundNodeDataByNodeIdFromRemote(String accountId, String roundId, String nodeId, String nodeExecutionDataKey) {
        // 从缓存中获取该节点的所有执行数据
        Map<String, String> nodeDataMap = remoteCache.getAll(nodeExecutionDataKey);
        // Both a missing map and an empty map count as no data, and the caller treats them alike.
        if (nodeDataMap == null || nodeDataMap.isEmpty()) {
            log.debug("No data found for nodeId: {} in round: {}", nodeId, roundId);
            return null;
        }
        List<RoundNodeData> roundNodeDataCollection = new ArrayList<>(nodeDataMap.size());
        for (Map.Entry<String, String> entry : nodeDataMap.entrySet()) {
            // Field names are execution ids. Integer.parseInt throws on a non-numeric name, and
            // the exception propagates to the caller's catch.
            String executionId = entry.getKey();
            String nodeDataJson = entry.getValue();

            // 反序列化节点数据
            RoundNodeData roundNodeData = JSONObject.parseObject(nodeDataJson, RoundNodeData.class);
            if (roundNodeData != null) {
                // 处理批次存储的情况
                roundNodeData = retrieveBatchedNodeData(accountId, roundId, nodeId, Integer.parseInt(executionId), roundNodeData);
                // Entries that parse to null are skipped, so the list can be shorter than the
                // number of fields.
                roundNodeDataCollection.add(roundNodeData);
            }
        }
        // 按执行次数排序
        roundNodeDataCollection.sort(Comparator.comparing(RoundNodeData::getExecutionId));
        // Map iteration does not follow execution order, so the list is sorted by the numeric id.
        // Fields "10" and "2" come back as 2, then 10.
        return roundNodeDataCollection;
    }

    /**
     * 获取指定节点在指定执行次数的节点数据
     * 实现对象分片分布式缓存获取，带分片机制
     * <p>
     * 获取流程说明：
     * <ol>
     *   <li>从缓存key：{环境ID}:ai:rt:node:data:{roundId}:{nodeId}中获取节点数据</li>
     *   <li>如果数据是分片存储（BatchStorageMetadata.isBatch()=true）：
     *     <ul>
     *       <li>从数据key：{环境ID}:ai:rt:node:execution:batch:data:{roundId}:{nodeId}:{executionId}获取所有分片</li>
     *       <li>重组所有分片数据</li>
     *       <li>反序列化为RoundNodeData对象</li>
     *     </ul>
     *   </li>
     *   <li>如果数据是直接存储：直接反序列化返回结果</li>
     * </ol>
     *
     * @param accountId 环境ID，用于隔离不同环境的缓存数据
     * @param roundId 轮次ID，标识特定执行
     * @param nodeId 节点ID，标识要查询的节点
     * @param executionId 执行次数，标识要查询的执行次数
     * @return 节点执行数据；如果不存在则返回null
     */
    public RoundNodeData findRoundNodeDataByExecutionId(String accountId, String roundId, String nodeId, int executionId) {
        // Same contract as the list read: null arguments give null.
        if (accountId == null || roundId == null || nodeId == null) {
            log.warn("Invalid parameters for getSingleNodeVariables");
            return null;
        }
        try {
            String nodeExecutionDataKey = generateRoundNodeExecutionDataKey(accountId, roundId, nodeId);
            // Reads one field directly from remote, bypassing both local caches and the blacklist.
            String nodeDataJson = remoteCache.get(nodeExecutionDataKey, String.valueOf(executionId));
            if (nodeDataJson == null || nodeDataJson.isEmpty()) {
                log.debug("No data found for nodeId: {} in round: {}", nodeId, roundId);
                return null;
            }
            // The parsed object is either the full data or a metadata-only wrapper. The next call
            // tells them apart.
            RoundNodeData roundNodeData = JSONObject.parseObject(nodeDataJson, RoundNodeData.class);
            // 处理批次存储的情况
            return retrieveBatchedNodeData(accountId, roundId, nodeId, executionId, roundNodeData);
        } catch (Exception e) {
            log.error("Failed to get single node variables for nodeId: " + nodeId, e);
            return null;
        }
    }

    /**
     * 从分批次存储中检索完整的节点数据
     * 实现对象分片分布式缓存获取，带分片机制
     * <p>
     * 数据组装流程说明：
     * <ol>
     *   <li>从批量数据key：{环境ID}:ai:rt:node:execution:batch:data:{roundId}:{nodeId}:{executionId}获取所有数据分片</li>
     *   <li>读取所有分片数据</li>
     *   <li>将所有分片数据拼接成完整的JSON字符串</li>
     *   <li>反序列化完整的JSON字符串为RoundNodeData对象</li>
     * </ol>
     *
     * <p>分片key结构说明：
     * <ul>
     *   <li>数据key格式：{环境ID}:ai:rt:node:execution:batch:data:{roundId}:{nodeId}:{executionId}
     *   <li>分片map中的key：indexKey，从0开始，依次递增（0,1,2,...）</li>
     *   <li>分片map中的value：对应的数据分片内容</li>
     * </ul>
     *
     * @param accountId 环境ID，用于环境隔离
     * @param roundId 轮次ID
     * @param nodeId 节点ID
     * @param executionId 执行次数
     * @param roundNodeData 节点数据（包含批次元数据信息）
     * @return 完整的变量数据对象；失败时返回传入的节点数据
     */
    private RoundNodeData retrieveBatchedNodeData(String accountId, String roundId, String nodeId, int executionId, RoundNodeData roundNodeData) {
        try {
            RoundNodeData.BatchStorageMetadata batchStorageMetadata = roundNodeData.getRoundNodeBatchMeta();
            // Directly stored entries are already complete and are returned exactly as parsed.
            if (!batchStorageMetadata.isBatch()) {
                return roundNodeData;
            }
            log.debug("Retrieving {} chunks for nodeId: {}", batchStorageMetadata.getTotalChunks(), batchStorageMetadata.getNodeId());
            // 重组所有批次数据
            String nodeExecutionBatchDataKey = generateRoundNodeExecutionBatchDataKey(accountId, roundId, nodeId, String.valueOf(executionId));
            // One remote call fetches every chunk field of this execution's batch key.
            Map<String, String> chunksMap = remoteCache.getAll(nodeExecutionBatchDataKey);
            // The chunks are joined in index order and then parsed as one
            // JSON string.
            List<String> chunks = new ArrayList<>(chunksMap.size());
            // The loop is driven by the metadata's chunk count and looks fields up by index, so
            // the join order follows the split order. For example, 3 chunks are read as "0", "1",
            // "2".
            for (int i = 0; i < batchStorageMetadata.getTotalChunks(); i++) {
                chunks.add(chunksMap.get(String.valueOf(i)));
            }
            StringBuilder reconstructed = new StringBuilder();
            for (String chunk : chunks) {
                reconstructed.append(chunk);
            }

            // The chunks were cut on character boundaries, so the concatenation is the original
            // JSON.
            String result = reconstructed.toString();
            log.debug("Successfully reconstructed {}KB data from {} chunks for nodeId: {}",
                    result.getBytes(StandardCharsets.UTF_8).length / 1024, batchStorageMetadata.getTotalChunks(), nodeId);
            // A failure here, or earlier in this method, falls to the catch below.
            return JSON.parseObject(result, RoundNodeData.class);
        } catch (Exception e) {
            log.error("Failed to retrieve batched node data", e);
            // On failure the caller gets the metadata-only object that was passed in, not the node
            // data.
            return roundNodeData;
        }
    }

    /**
     * 删除指定节点在轮次中的所有执行数据
     * 包括数据key和所有分片数据
     *
     * <p>删除流程说明：
     * <ol>
     *   <li>检查执行次数为0的分片数据key是否存在</li>
     *   <li>不存在时，只删除数据key：{环境ID}:ai:rt:node:data:{roundId}:{nodeId}</li>
     *   <li>存在时，按数据key中的所有执行次数删除分片数据key：
     *     {环境ID}:ai:rt:node:execution:batch:data:{roundId}:{nodeId}:{executionId}，再删除数据key</li>
     * </ol>
     *
     * @param accountId 环境ID，用于环境隔离
     * @param roundId   轮次ID，标识特定执行
     * @param nodeId    节点ID，标识要删除的节点
     */
    public void deleteNodeData(String accountId, String roundId, String nodeId) {
        try {

            // The probe below decides between a plain delete and a delete that also clears chunks.
            String nodeExecutionDataKey = generateRoundNodeExecutionDataKey(accountId, roundId, nodeId);
            // 1. 检查是否存在分片数据
            String testNodeIteratorBatchDataKey = generateRoundNodeExecutionBatchDataKey(accountId, roundId, nodeId, "0");
            // Only execution 0's batch key is checked to see whether chunked data exists.
            boolean testExists = remoteCache.contains(testNodeIteratorBatchDataKey);
            if (!testExists) {
                // 2. 删除主数据key
                remoteCache.remove(nodeExecutionDataKey);
                localCache.remove(nodeExecutionDataKey);
                return;
            }
            // Each field of the main key names an execution, and each such execution's whole batch
            // key is dropped through removeType.
            Map<String, String> nodeDataJsons = remoteCache.getAll(nodeExecutionDataKey);
            for (Map.Entry<String, String> entry : nodeDataJsons.entrySet()) {
                String executionId = entry.getKey();
                String nodeIteratorBatchDataKey = generateRoundNodeExecutionBatchDataKey(accountId, roundId, nodeId, executionId);
                remoteCache.removeType(nodeIteratorBatchDataKey);
            }

            // The main key goes last, because its field names are what locate the batch keys
            // above.
            remoteCache.remove(nodeExecutionDataKey);
            localCache.remove(nodeExecutionDataKey);
            log.debug("Successfully deleted node data for nodeId: {}", nodeId);
        } catch (Exception e) {
            log.error("Failed to delete node data for nodeId: " + nodeId, e);
        }
    }

    /**
     * 将大数据字符串分割为多个批次
     *
     * @param data       要分割的数据字符串
     * @param chunkSize  每个批次的最大字节数
     * @return 分割后的批次列表
     */
    private List<String> splitDataIntoChunks(String data, int chunkSize) {
        // Splitting happens on the UTF-8 bytes so that each chunk respects the byte limit.
        byte[] dataBytes = data.getBytes(StandardCharsets.UTF_8);
        List<String> chunks = new ArrayList<>(dataBytes.length);
        // Each pass advances i to the end of the chunk just taken, so chunks tile the bytes with
        // no gap or overlap.
        for (int i = 0; i < dataBytes.length; ) {
            int end = Math.min(i + chunkSize, dataBytes.length);
            // 避免在UTF-8多字节字符中间截断
            while (end < dataBytes.length && end > i + 1 && (dataBytes[end] & 0xC0) == 0x80) {
                end--;
            }
            byte[] chunkBytes = new byte[end - i];
            System.arraycopy(dataBytes, i, chunkBytes, 0, end - i);
            // Each chunk starts and ends on a character boundary, so it decodes on its own without
            // replacement characters.
            chunks.add(new String(chunkBytes, StandardCharsets.UTF_8));
            i = end;
        }
        return chunks;
    }
}
