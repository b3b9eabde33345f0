/*
 * Keeps each node's per-execution data for a round in a remote hash cache: one hash per account,
 * round and node, with one field per execution id. When the UTF-8 JSON is larger than 512 KB, it
 * is split into chunks under a separate per-execution key. The main field then holds a stub whose
 * batch metadata tells readers to rejoin those chunks. Reads by node check a local blacklist, then
 * a local result cache, then the remote cache, and remember the outcome locally. Writes drop both
 * local entries for the key, so the next read on this instance goes to the remote cache.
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
import kd.ai.gai.core.flow.var.round.proxy.CacheProxy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 轮次节点虚拟数据缓存
 */
public class RoundNodeVirtualDataCache
{
  private static final Log log = LogFactory.getLog(RoundNodeVirtualDataCache.class);
  
  /**
   * Key segment for the main hash; it sits between the account id and the round and node ids.
   */
  private static final String CACHE_KEY_NODE_DATA = "ai:rt:node:data:virtual";
  
  /**
   * Key segment for chunk hashes; their keys also end with the execution id, so each execution has
   * its own chunk hash.
   */
  private static final String CACHE_KEY_NODE_BATCH_DATA = "ai:rt:node:execution:batch:data:virtual";
  
  /**
   * 524288 bytes is 512 KB, measured on the UTF-8 bytes of the JSON and not on its character
   * count.
   */
  private static final int MAX_SINGLE_STORAGE_SIZE = 524288;
  
  /**
   * 262144 bytes is 256 KB per chunk; a 600000-byte payload yields 262144 + 262144 + 75712, minus
   * any bytes moved back to keep characters whole.
   */
  private static final int BATCH_CHUNK_SIZE = 262144;
  
  /**
   * Marker stored against keys whose remote read found nothing or failed; readers only test
   * whether the key is present.
   */
  private static final String BLACKLIST_VALUE_IS_EMPTY = "isEmpty";
  
  private final CacheProxy remoteCache;
  
  private final LocalMemoryCache localCache;
  
  private final LocalMemoryCache localCacheBlacklist;
  
  /**
   * Example: account a, round r, node n gives "a:ai:rt:node:data:virtual:r:n".
   */
  private String generateRoundNodeExecutionDataKey(String accountId, String roundId, String nodeId) {
    return accountId + ":" + CACHE_KEY_NODE_DATA + ":" + roundId + ":" + nodeId;
  }
  
  private String generateRoundNodeExecutionBatchDataKey(String accountId, String roundId, String nodeId, String executionId) {
    return accountId + ":" + CACHE_KEY_NODE_BATCH_DATA + ":" + roundId + ":" + nodeId + ":" + executionId;
  }
  
  /**
   * Both local caches are supplied by the caller; this class only adds and removes entries, keyed
   * by the main hash key.
   */
  public RoundNodeVirtualDataCache(CacheProxy remoteCache, LocalMemoryCache localCache, LocalMemoryCache localCacheBlacklist) {
    this.remoteCache = remoteCache;
    this.localCache = localCache;
    this.localCacheBlacklist = localCacheBlacklist;
  }
  
  /**
   * Wraps the raw distributed cache in a CacheProxy so the rest of the class uses one interface.
   */
  @Deprecated
  public RoundNodeVirtualDataCache(DistributeSessionlessCache remoteCache, LocalMemoryCache localCache, LocalMemoryCache localCacheBlacklist) {
    this.remoteCache = CacheProxy.createInstance(remoteCache);
    this.localCache = localCache;
    this.localCacheBlacklist = localCacheBlacklist;
  }
  
  /**
   * Writes one execution's data as a field of the node's hash, with the expiry applied to every
   * put. Failures are logged and never thrown to the caller.
   */
  public void storeNodeDataWithBatching(String accountId, String roundId, RoundNodeData nodeData, int expirationHours) {
    String nodeId = nodeData.getNodeId();
    int executionId = nodeData.getExecutionId();
    String nodeExecutionDataKey = generateRoundNodeExecutionDataKey(accountId, roundId, nodeId);
    String nodeDataJson = JSONObject.toJSONString(nodeData);
    int dataSize = nodeDataJson.getBytes(StandardCharsets.UTF_8).length;
    try {
      // Data exactly at the limit still goes to direct storage.
      if (dataSize <= MAX_SINGLE_STORAGE_SIZE) {
        this.remoteCache.put(nodeExecutionDataKey, String.valueOf(executionId), nodeDataJson, expirationHours, TimeUnit.HOURS);
        log.debug("Direct storage for nodeId: {} ({}KB)", nodeId, Integer.valueOf(dataSize / 1024));
      } else {
        log.info("Large node data detected ({}KB), using batch storage for nodeId: {}", Integer.valueOf(dataSize / 1024), nodeId);
        List<String> chunks = splitDataIntoChunks(nodeDataJson, BATCH_CHUNK_SIZE);
        RoundNodeData.BatchStorageMetadata nodeBatchMeta = new RoundNodeData.BatchStorageMetadata(true, roundId, nodeId, chunks.size(), dataSize);
        String nodeIteratorBatchDataKey = generateRoundNodeExecutionBatchDataKey(accountId, roundId, nodeId, String.valueOf(executionId));
        // Clears chunks left by an earlier write of the same execution id before the new chunks
        // are written.
        this.remoteCache.removeType(nodeIteratorBatchDataKey);
        for (int i = 0; i < chunks.size(); i++)
          this.remoteCache.put(nodeIteratorBatchDataKey, String.valueOf(i), chunks.get(i), expirationHours, TimeUnit.HOURS);
        // The stub is written after the chunks, so a read that finds the batch flag also finds
        // all chunks.
        this.remoteCache
          .put(nodeExecutionDataKey, String.valueOf(executionId), JSON.toJSONString(new RoundNodeData(nodeBatchMeta)), expirationHours, TimeUnit.HOURS);
        log.debug("Successfully stored node data in {} batches for nodeId: {}", Integer.valueOf(chunks.size()), nodeId);
      } 
    } catch (Exception e) {
      log.error("Failed to store node data with batching for nodeId: " + nodeId, e);
      try {
        this.remoteCache.put(nodeExecutionDataKey, String.valueOf(executionId), nodeDataJson, expirationHours, TimeUnit.HOURS);
        log.warn("Fallback to direct storage for nodeId: {}", nodeId);
      } catch (Exception fallbackEx) {
        log.error("All storage strategies failed for nodeId: " + nodeId, fallbackEx);
      } 
    } 
    // Runs even when storage failed. The next findRoundNodeDataByNodeId on this instance then
    // skips the local caches and reads the remote cache again.
    this.localCacheBlacklist.remove(nodeExecutionDataKey);
    this.localCache.remove(nodeExecutionDataKey);
  }
  
  /**
   * Checks only that the remote main hash exists; the local caches and the blacklist are not
   * consulted.
   */
  public boolean isExists(String accountId, String roundId, String nodeId) {
    String nodeExecutionDataKey = generateRoundNodeExecutionDataKey(accountId, roundId, nodeId);
    return this.remoteCache.contains(nodeExecutionDataKey);
  }
  
  /**
   * Returns a map from execution id to data. It returns null only for null arguments; a miss or an
   * error gives an empty map.
   */
  public Map<String, RoundNodeData> findRoundNodeDataByNodeId(String accountId, String roundId, String nodeId) {
    if (accountId == null || roundId == null || nodeId == null) {
      log.warn("Invalid parameters for getSingleNodeVariables");
      return null;
    } 
    String nodeExecutionDataKey = generateRoundNodeExecutionDataKey(accountId, roundId, nodeId);
    try {
      // A blacklisted key skips both caches and the remote read until the entry leaves
      // localCacheBlacklist, so data another server stores after the miss stays invisible here
      // until then.
      boolean hasBlacklist = this.localCacheBlacklist.contains(nodeExecutionDataKey);
      if (hasBlacklist)
        return new HashMap<>(0); 
      // A hit returns the map cached by an earlier remote read, without going back to the remote
      // cache.
      Map<String, RoundNodeData> localResult = (Map<String, RoundNodeData>)this.localCache.get(nodeExecutionDataKey);
      if (localResult != null)
        return localResult; 
      Map<String, RoundNodeData> remoteResult = findRoundNodeDataByNodeIdFromRemote(accountId, roundId, nodeId, nodeExecutionDataKey);
      if (remoteResult == null) {
        // Records the miss so later calls return empty without a remote round trip.
        this.localCacheBlacklist.put(nodeExecutionDataKey, "isEmpty");
        return new HashMap<>(0);
      } 
      this.localCache.put(nodeExecutionDataKey, remoteResult);
      return remoteResult;
    } catch (Exception e) {
      // An error is also blacklisted, so it is not retried on every call.
      this.localCacheBlacklist.put(nodeExecutionDataKey, "isEmpty");
      log.error("Failed to get single node variables for nodeId: " + nodeId, e);
      return new HashMap<>(0);
    } 
  }
  
  /**
   * Returns null when the hash is absent or empty; the caller treats that as a miss. Fields whose
   * JSON parses to null are skipped. A field name that is not an integer throws, and the caller's
   * catch handles it.
   */
  private Map<String, RoundNodeData> findRoundNodeDataByNodeIdFromRemote(String accountId, String roundId, String nodeId, String nodeExecutionDataKey) {
    Map<String, String> nodeDataMap = this.remoteCache.getAll(nodeExecutionDataKey);
    if (nodeDataMap == null || nodeDataMap.isEmpty()) {
      log.debug("No data found for nodeId: {} in round: {}", nodeId, roundId);
      return null;
    } 
    Map<String, RoundNodeData> roundNodeDataMap = new HashMap<>(nodeDataMap.size());
    for (Map.Entry<String, String> entry : nodeDataMap.entrySet()) {
      String executionId = entry.getKey();
      String nodeDataJson = entry.getValue();
      RoundNodeData roundNodeData = JSONObject.parseObject(nodeDataJson, RoundNodeData.class);
      if (roundNodeData != null) {
        roundNodeData = retrieveBatchedNodeData(accountId, roundId, nodeId, Integer.parseInt(executionId), roundNodeData);
        roundNodeDataMap.put(executionId, roundNodeData);
      } 
    } 
    return roundNodeDataMap;
  }
  
  /**
   * Reads one field straight from the remote cache, bypassing both local caches and the blacklist.
   * Returns null when the data is absent or on any error.
   */
  public RoundNodeData findRoundNodeDataByExecutionId(String accountId, String roundId, String nodeId, int executionId) {
    if (accountId == null || roundId == null || nodeId == null) {
      log.warn("Invalid parameters for getSingleNodeVariables");
      return null;
    } 
    try {
      String nodeExecutionDataKey = generateRoundNodeExecutionDataKey(accountId, roundId, nodeId);
      String nodeDataJson = this.remoteCache.get(nodeExecutionDataKey, String.valueOf(executionId));
      if (nodeDataJson == null || nodeDataJson.isEmpty()) {
        log.debug("No data found for nodeId: {} in round: {}", nodeId, roundId);
        return null;
      } 
      RoundNodeData roundNodeData = JSONObject.parseObject(nodeDataJson, RoundNodeData.class);
      return retrieveBatchedNodeData(accountId, roundId, nodeId, executionId, roundNodeData);
    } catch (Exception e) {
      log.error("Failed to get single node variables for nodeId: " + nodeId, e);
      return null;
    } 
  }
  
  /**
   * Returns the input unchanged unless its metadata marks it as batched. Otherwise it reads the
   * chunk hash, joins fields 0 to totalChunks-1 in index order and parses the result. On any
   * exception it logs and returns the stub.
   */
  private RoundNodeData retrieveBatchedNodeData(String accountId, String roundId, String nodeId, int executionId, RoundNodeData roundNodeData) {
    try {
      RoundNodeData.BatchStorageMetadata batchStorageMetadata = roundNodeData.getRoundNodeBatchMeta();
      if (!batchStorageMetadata.isBatch())
        return roundNodeData; 
      log.debug("Retrieving {} chunks for nodeId: {}", Integer.valueOf(batchStorageMetadata.getTotalChunks()), batchStorageMetadata.getNodeId());
      String nodeExecutionBatchDataKey = generateRoundNodeExecutionBatchDataKey(accountId, roundId, nodeId, String.valueOf(executionId));
      Map<String, String> chunksMap = this.remoteCache.getAll(nodeExecutionBatchDataKey);
      // Only the stub's totalChunks is used, so chunk fields with a higher index are never read.
      List<String> chunks = new ArrayList<>(batchStorageMetadata.getTotalChunks());
      for (int i = 0; i < batchStorageMetadata.getTotalChunks(); i++)
        chunks.add(chunksMap.get(String.valueOf(i)));
      StringBuilder reconstructed = new StringBuilder();
      for (String chunk : chunks)
        reconstructed.append(chunk); 
      String result = reconstructed.toString();
      log.debug("Successfully reconstructed {}KB data from {} chunks for nodeId: {}", new Object[] { Integer.valueOf(result.getBytes(StandardCharsets.UTF_8).length / 1024), 
            Integer.valueOf(batchStorageMetadata.getTotalChunks()), nodeId });
      return JSON.parseObject(result, RoundNodeData.class);
    } catch (Exception e) {
      log.error("Failed to retrieve batched node data", e);
      return roundNodeData;
    } 
  }
  
  /**
   * Probes the chunk key of execution 0 to decide whether chunk hashes need removing. If that key
   * is absent, only the main hash is deleted. It clears the local result entry but not the
   * blacklist entry.
   */
  public void deleteNodeData(String accountId, String roundId, String nodeId) {
    try {
      String nodeExecutionDataKey = generateRoundNodeExecutionDataKey(accountId, roundId, nodeId);
      String testNodeIteratorBatchDataKey = generateRoundNodeExecutionBatchDataKey(accountId, roundId, nodeId, "0");
      boolean testExists = this.remoteCache.contains(testNodeIteratorBatchDataKey);
      this.localCache.remove(nodeExecutionDataKey);
      if (!testExists) {
        this.remoteCache.remove(nodeExecutionDataKey);
        return;
      } 
      // Each field name of the main hash is an execution id, so it names one chunk hash to remove.
      Map<String, String> nodeDataJsons = this.remoteCache.getAll(nodeExecutionDataKey);
      for (Map.Entry<String, String> entry : nodeDataJsons.entrySet()) {
        String executionId = entry.getKey();
        String nodeIteratorBatchDataKey = generateRoundNodeExecutionBatchDataKey(accountId, roundId, nodeId, executionId);
        this.remoteCache.removeType(nodeIteratorBatchDataKey);
      } 
      // The main hash goes last, after its execution ids have been used to find the chunk keys.
      this.remoteCache.remove(nodeExecutionDataKey);
      log.debug("Successfully deleted node data for nodeId: {}", nodeId);
    } catch (Exception e) {
      log.error("Failed to delete node data for nodeId: " + nodeId, e);
    } 
  }
  
  /**
   * Splits by UTF-8 byte count and returns strings. A chunk may come out shorter than chunkSize
   * when its end is moved back to a character boundary.
   */
  private List<String> splitDataIntoChunks(String data, int chunkSize) {
    byte[] dataBytes = data.getBytes(StandardCharsets.UTF_8);
    List<String> chunks = new ArrayList<>(dataBytes.length);
    int i = 0;
    // Each pass takes at most chunkSize bytes starting at i, then moves i to the chosen end.
    while (i < dataBytes.length) {
      int end = Math.min(i + chunkSize, dataBytes.length);
      // do not cut a multi-byte UTF-8 character in half
      while (end < dataBytes.length && end > i + 1 && (dataBytes[end] & 0xC0) == 0x80)
        end--; 
      // Bytes from i up to the adjusted end hold only whole characters, so decoding loses nothing
      // and the joined chunks equal the original string.
      byte[] chunkBytes = new byte[end - i];
      System.arraycopy(dataBytes, i, chunkBytes, 0, end - i);
      chunks.add(new String(chunkBytes, StandardCharsets.UTF_8));
      i = end;
    } 
    return chunks;
  }
}
