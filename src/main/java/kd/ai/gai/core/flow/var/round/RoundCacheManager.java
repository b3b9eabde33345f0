/*
 * Tracks realtime flow rounds and per-node execution data in one distributed sessionless cache,
 * and hands extra local memory caches to the three node-data caches. One eagerly built instance
 * delegates to six typed caches. A round is created with createNewRound, which stores round
 * metadata and appends the round id to a per-session list. The markNodeAs* methods and
 * appendLLMData then record node status and data, and finalizeRound sets the final state and token
 * cost. Writers take the account id from RequestContext, so they need an active request context,
 * while the node-data readers take it as a parameter.
 */
package kd.ai.gai.core.flow.var.round;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.ai.gai.core.flow.var.round.cache.RoundMetaCache;
import kd.ai.gai.core.flow.var.round.cache.RoundNodeDataCache;
import kd.ai.gai.core.flow.var.round.cache.RoundNodeLLMDataCache;
import kd.ai.gai.core.flow.var.round.cache.RoundNodeMetaCache;
import kd.ai.gai.core.flow.var.round.cache.RoundNodeVirtualDataCache;
import kd.ai.gai.core.flow.var.round.cache.RoundTokenCache;
import kd.ai.gai.core.flow.var.round.enums.RoundExecutionStatus;
import kd.ai.gai.core.flow.var.round.model.NodeStatusGroups;
import kd.ai.gai.core.flow.var.round.model.RoundMeta;
import kd.ai.gai.core.flow.var.round.model.RoundNodeData;
import kd.ai.gai.core.flow.var.round.model.RoundNodeLLMData;
import kd.ai.gai.core.flow.var.round.proxy.CacheProxy;
import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.collections4.CollectionUtils;

public class RoundCacheManager {
    private static final Log log = LogFactory.getLog(RoundCacheManager.class);
    /**
     * Middle segment of the session list key; generateSessionCacheKey builds keys such as
     * "acct1:ai:rt:session:s1".
     */
    private static final String CACHE_KEY_SESSION = "ai:rt:session";

    // Cache resource configuration
    private final static CacheProxy remoteCache;
    /**
     * Shared by both local memory caches: at most 30000 items, timeout 1800, and time-to-live
     * switched off.
     */
    private final static CacheConfigInfo cacheConfigInfo;
    private final static LocalMemoryCache localCache;
    /**
     * Handed, together with localCache, only to the three node-data caches; the metadata and token
     * caches get the remote cache alone.
     */
    private final static LocalMemoryCache localCacheBlacklist;

    // Caches per kind of round data
    private final RoundMetaCache roundMetaCache;
    /**
     * Read only in finalizeRound, where its total becomes the round's cost token.
     */
    private final RoundTokenCache roundTokenCache;
    /**
     * Holds node status groups; clearRoundVariables and restoreRoundContext both read it to find a
     * round's node ids.
     */
    private final RoundNodeMetaCache roundNodeMetaCache;
    private final RoundNodeDataCache roundNodeDataCache;
    /**
     * Receives data for virtual nodes, which never get a status entry; getNodeData merges this
     * data into real nodes by execution id.
     */
    private final RoundNodeVirtualDataCache roundNodeVirtualDataCache;
    private final RoundNodeLLMDataCache roundNodeLLMDataCache;

    // default conf
    private final static int maxRoundHistory = 10;
    /**
     * These two defaults are used only by restoreRoundContext; createNewRound takes its limits
     * from its caller.
     */
    private final static int cacheExpirationHours = 8;

    static {
        // The config must be filled in before the two local caches are created from it below; both
        // caches use the name "realtime-flow-variables".
        cacheConfigInfo = new CacheConfigInfo();
        cacheConfigInfo.setMaxItemSize(30000);
        cacheConfigInfo.setTimeout(1800);
        cacheConfigInfo.setTimeToLive(false);
        // The remote cache is created with both DistributeCacheHAPolicy flags false and is wrapped
        // in CacheProxy, which offers the list operations used here.
        remoteCache = CacheProxy.createInstance(
                CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("realtime-flow-variables", new DistributeCacheHAPolicy(false, false)));
        localCache = CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache("realtime-flow-variables", "RoundContext_local_cache", cacheConfigInfo);
        localCacheBlacklist = CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache("realtime-flow-variables", "RoundContext_local_cache_blacklist",
                cacheConfigInfo);
    }

    /**
     * Must stay below the static block: static initializers run in textual order, so moving this
     * line up would run the constructor while the cache fields are still null.
     */
    private static final RoundCacheManager roundCacheManager = new RoundCacheManager();

    /**
     * Each cache object gets the shared static resources, so all of them point at the same
     * underlying stores.
     */
    private RoundCacheManager() {
        roundMetaCache = new RoundMetaCache(remoteCache);
        roundTokenCache = new RoundTokenCache(remoteCache);
        roundNodeMetaCache = new RoundNodeMetaCache(remoteCache);
        roundNodeDataCache = new RoundNodeDataCache(remoteCache, localCache, localCacheBlacklist);
        roundNodeVirtualDataCache = new RoundNodeVirtualDataCache(remoteCache, localCache, localCacheBlacklist);
        roundNodeLLMDataCache = new RoundNodeLLMDataCache(remoteCache, localCache, localCacheBlacklist);
    }

    /**
     * Returns the single instance created when the class was loaded.
     */
    public static RoundCacheManager getInstance() {
        return roundCacheManager;
    }

    /**
     * Create a new round context
     *
     * @param sessionId       Session ID
     * @param maxHistorySize  Maximum number of rounds kept per session
     * @param expirationHours Cache expiration in hours
     * @return the new round context, or null on failure
     */
    RoundContext createNewRound(String sessionId, int maxHistorySize, int expirationHours) {
        // Package-private; on an empty or null session it returns null and writes nothing.
        if (sessionId == null || sessionId.isEmpty()) {
            log.warn("Cannot init realtime round: sessionId is null/empty");
            return null;
        }

        try {
            // The id is the session id, "_rt_" and the current time in milliseconds, e.g. "s1_rt_"
            // followed by that number.
            String roundId = sessionId + "_rt_" + System.currentTimeMillis();
            RoundContext roundContext = new RoundContext(sessionId, roundId, maxHistorySize, expirationHours);
            // All session keys are scoped by this account id, so the same session id under two
            // accounts maps to two lists.
            String accountId = RequestContext.get().getAccountId();
            String sessionCacheKey = generateSessionCacheKey(accountId, sessionId);
            // The session list is oldest first, because addList appends and findLatestRoundId
            // reads the last entry.
            String[] existingRounds = remoteCache.getList(sessionCacheKey);
            // Trims the list so that it holds exactly maxHistorySize entries after the new id is
            // added. Example: max 10 with 12 existing gives toRemove 3, so indices 0 to 2 are
            // cleared and 9 remain before the append.
            if (existingRounds != null && existingRounds.length >= maxHistorySize) {
                int toRemove = existingRounds.length - maxHistorySize + 1;
                for (int i = 0; i < toRemove; i++) {
                    String oldRoundId = existingRounds[i];
                    // Node data of each evicted round is deleted before its id leaves the list,
                    // while the id can still be read from existingRounds.
                    clearRoundVariables(accountId, oldRoundId);
                }
                // Called with start 0 and the same toRemove bound the loop used.
                remoteCache.removeListObjects(sessionCacheKey, 0, toRemove);
            }
            // Metadata is written before the id is appended, so a reader that finds the id in the
            // session list also finds metadata.
            roundMetaCache.storeRoundMetadata(accountId, roundId, roundContext);
            // Each append passes expirationHours in hours to the cache.
            remoteCache.addList(sessionCacheKey, new String[]{roundId}, expirationHours, TimeUnit.HOURS);
            // Marks the metadata as started, and the second store persists that state.
            roundContext.getRoundMeta().start();
            roundMetaCache.storeRoundMetadata(accountId, roundId, roundContext);
            log.info("Successfully initialized realtime round: " + roundId + " for session: " + sessionId);
            return roundContext;
        } catch (Exception e) {
            log.error("Failed to init realtime round for session " + sessionId, e);
            return null;
        }
    }


    /**
     * Started processing the node state
     *
     * @param roundContext Contextual instance of the round
     * @param nodeId       Node ID
     * @param parentNodeId Parent node id
     * @param executionId  Node execution count
     * @param virtualNode  Whether it is a virtual node
     */
    boolean markNodeAsInitializing(RoundContext roundContext, String nodeId, String parentNodeId, int executionId, boolean virtualNode) {
        // parentNodeId and executionId are not checked; only the context and nodeId are.
        if (roundContext == null) {
            log.warn("Cannot append node variables: invalid parameters");
            return false;
        }

        if (nodeId == null || nodeId.isEmpty()) {
            log.warn("Cannot append node variables: nodeId is null/empty");
            return false;
        }

        String accountId = RequestContext.get().getAccountId();
        String roundId = roundContext.getRoundId();

        try {
            // A real node stores its metadata (with parent) before its initializing status for
            // this execution id.
            if (!virtualNode) {
                roundNodeMetaCache.storeRoundNodeMetadata(accountId, roundId, nodeId, parentNodeId);
                roundNodeMetaCache.storeInitializingNodeStatus(accountId, roundId, nodeId, executionId);
            } else {
                // A virtual node writes nothing to the cache here; only the context time is
                // updated.
                roundContext.updateTime();
            }
            log.debug("Successfully appended init node for node: " + nodeId + " in round: " + roundId);
            return true;
        } catch (Exception e) {
            log.error("Failed to append node variables for node " + nodeId + " in round " + roundId, e);
            return false;
        }
    }

    /**
     * Completed processing the node state
     *
     * @param roundContext   Contextual instance of the round
     * @param roundNodeData  Node instance data
     * @return whether the data was stored
     */
    boolean markNodeAsCompleted(RoundContext roundContext, RoundNodeData roundNodeData) {
        // Returns false without any write when either argument is null.
        if (roundContext == null || roundNodeData == null) {
            log.warn("Cannot append node variables: invalid parameters");
            return false;
        }
        String accountId = RequestContext.get().getAccountId();
        String roundId = roundContext.getRoundId();
        String nodeId = roundNodeData.getNodeId();
        // The execution id keys both the status entry and the stored data, so repeated runs of one
        // node stay separate.
        int executionId = roundNodeData.getExecutionId();

        if (nodeId == null || nodeId.isEmpty()) {
            log.warn("Cannot append node variables: nodeId is null/empty");
            return false;
        }
        try {
            // A real node records its completed status and then its data. A virtual node stores
            // only data, in the virtual cache.
            if (!roundNodeData.isVirtualNode()) {
                roundNodeMetaCache.storeCompletedNodeStatus(accountId, roundId, nodeId, executionId);
                // Data expires after the context's expiration hours, not after a fixed default.
                roundNodeDataCache.storeNodeDataWithBatching(accountId, roundId, roundNodeData, roundContext.getExpirationHours());
            } else {
                roundNodeVirtualDataCache.storeNodeDataWithBatching(accountId, roundId, roundNodeData, roundContext.getExpirationHours());
            }
            // Runs for both node kinds once the write succeeds.
            roundContext.updateTime();
            log.debug("Successfully appended node variables for node: " + nodeId + " in round: " + roundId);
            return true;
        } catch (Exception e) {
            log.error("Failed to append node variables for node " + nodeId + " in round " + roundId, e);
            return false;
        }
    }

    /**
     * Error processing node state
     *
     * @param roundContext  Contextual instance of the round
     * @param roundNodeData Node instance data
     * @return whether the data was stored
     */
    boolean markNodeAsError(RoundContext roundContext, RoundNodeData roundNodeData) {
        if (roundContext == null || roundNodeData == null) {
            log.warn("Cannot append node variables: invalid parameters");
            return false;
        }
        // A virtual node returns true here with nothing stored and the context untouched.
        if (roundNodeData.isVirtualNode()) {
            return true;
        }
        String accountId = RequestContext.get().getAccountId();
        String roundId = roundContext.getRoundId();
        String nodeId = roundNodeData.getNodeId();
        int executionId = roundNodeData.getExecutionId();

        if (nodeId == null || nodeId.isEmpty()) {
            log.warn("Cannot append node variables: nodeId is null/empty");
            return false;
        }

        try {
            if (!roundNodeData.isVirtualNode()) {
                // Status is written before the data. If the data write throws, the error status
                // stays and the method returns false.
                roundNodeMetaCache.storeErrorNodeStatus(accountId, roundId, nodeId, executionId);
                roundNodeDataCache.storeNodeDataWithBatching(accountId, roundId, roundNodeData, roundContext.getExpirationHours());
            } else {
                roundNodeVirtualDataCache.storeNodeDataWithBatching(accountId, roundId, roundNodeData, roundContext.getExpirationHours());
            }
            // Called only after both writes succeed.
            roundContext.error();
            log.debug("Successfully appended node variables for node: " + nodeId + " in round: " + roundId);
            return true;
        } catch (Exception e) {
            log.error("Failed to append node variables for node " + nodeId + " in round " + roundId, e);
            return false;
        }
    }

    /**
     *  Stop processing node state
     *
     * @param roundContext  Contextual instance of the round
     * @param roundNodeData Node instance data
     */
    boolean markNodeAsStop(RoundContext roundContext, RoundNodeData roundNodeData) {
        if (roundContext == null || roundNodeData == null) {
            log.warn("Cannot append node variables: invalid parameters");
            return false;
        }

        String accountId = RequestContext.get().getAccountId();
        String roundId = roundContext.getRoundId();
        String nodeId = roundNodeData.getNodeId();
        int executionId = roundNodeData.getExecutionId();

        if (nodeId == null || nodeId.isEmpty()) {
            log.warn("Cannot append node variables: nodeId is null/empty");
            return false;
        }

        try {
            // Only a status is stored; no node data is written on stop for either node kind.
            if(!roundNodeData.isVirtualNode()) {
                roundNodeMetaCache.storeStopNodeStatus(accountId, roundId, nodeId, executionId);
            }
            // A virtual node still reaches this call, even though no status was written for it.
            roundContext.stop();
            log.debug("Successfully appended node variables for node: " + nodeId + " in round: " + roundId);
            return true;
        } catch (Exception e) {
            log.error("Failed to append node variables for node " + nodeId + " in round " + roundId, e);
            return false;
        }
    }


    /**
     * 追加LLM数据
     * @param roundContext  轮次上下文实例
     * @param nodeLLMData   节点大模型数据
     */
    boolean appendLLMData(RoundContext roundContext, RoundNodeLLMData nodeLLMData) {
        // No virtual-node check here: LLM data is stored for any node with a non-empty id.
        if (roundContext == null || nodeLLMData == null) {
            log.warn("Cannot append llm: invalid parameters");
            return false;
        }

        String accountId = RequestContext.get().getAccountId();
        String roundId = roundContext.getRoundId();
        String nodeId = nodeLLMData.getNodeId();

        if (nodeId == null || nodeId.isEmpty()) {
            log.warn("Cannot append llm: nodeId is null/empty");
            return false;
        }

        try {
            // Stored per node and execution; getNodeData later finds it by the node's execution
            // id.
            roundNodeLLMDataCache.storeNodeLLMDataWithBatching(accountId, roundId, nodeLLMData, roundContext.getExpirationHours());
            log.debug("Successfully appended llm for node: " + nodeId + " in round: " + roundId);
            return true;
        } catch (Exception e) {
            log.error("Failed to append llm for node " + nodeId + " in round " + roundId, e);
            return false;
        }
    }

    /**
     * Update round status and token cost
     *
     * @param roundContext          Contextual instance of the round
     * @param roundExecutionStatus  Execution status
     */
    boolean finalizeRound(RoundContext roundContext, RoundExecutionStatus roundExecutionStatus) {
        if (roundContext == null) {
            log.warn("Cannot finalize realtime round: roundContext is null");
            return false;
        }

        String roundId = roundContext.getRoundId();
        try {
            String accountId = RequestContext.get().getAccountId();

            // Each of the three known statuses moves the metadata to its matching final state; any
            // other value leaves the state as is, but the token cost is still written.
            if (roundExecutionStatus == RoundExecutionStatus.COMPLETED) {
                roundContext.getRoundMeta().complete();
            } else if (roundExecutionStatus == RoundExecutionStatus.ERROR) {
                roundContext.getRoundMeta().error();
            } else if (roundExecutionStatus == RoundExecutionStatus.STOP) {
                roundContext.getRoundMeta().stop();
            }

            // The token total read from the token cache overwrites any cost already held in the
            // metadata.
            long roundCostToken = roundTokenCache.getRoundCostToken(accountId, roundId);
            roundContext.getRoundMeta().setCostToken(roundCostToken);
            // Metadata is stored once, after both state and cost are set.
            roundMetaCache.storeRoundMetadata(accountId, roundId, roundContext);
            log.info("Successfully finalized realtime round: " + roundId);
            return true;
        } catch (Exception e) {
            log.error("Failed to finalize realtime round " + roundId, e);
            return false;
        }
    }

    /**
     * Clears all variable data for the specified session
     */
    public boolean clearSessionVariables(String sessionId) {
        // Returns false without a cache call for a null or empty session id.
        if (sessionId == null || sessionId.isEmpty()) {
            log.warn("Invalid sessionId for clearSessionVariables: " + sessionId);
            return false;
        }

        try {
            String accountId = RequestContext.get().getAccountId();
            String sessionCacheKey = generateSessionCacheKey(accountId, sessionId);
            String[] rounds = remoteCache.getList(sessionCacheKey);
            if (rounds != null) {
                // Node data of each listed round is deleted before the list key is dropped, since
                // the list is the only source of the round ids.
                for (String roundId : rounds) {
                    clearRoundVariables(accountId, roundId);
                }
            }

            // Removes the session's round list, so later lookups for this session find no rounds.
            remoteCache.remove(sessionCacheKey);
            return true;
        } catch (Exception e) {
            log.error("Failed to clear session variables for session " + sessionId, e);
            return false;
        }
    }

    /**
     * Removes all variable data for the specified round
     */
    private void clearRoundVariables(String accountId, String roundId) {
        // Node ids come from the status groups alone, so only nodes that got a status entry are
        // found here.
        NodeStatusGroups nodeStatusGroup = roundNodeMetaCache.findNodeStatusGroup(accountId, roundId);
        // A set, so a node listed in several status groups is deleted only once.
        Set<String> allNodeIds = new HashSet<>();
        allNodeIds.addAll(nodeStatusGroup.getInitNodeMetas().keySet());
        allNodeIds.addAll(nodeStatusGroup.getCompletedNodeMetas().keySet());
        allNodeIds.addAll(nodeStatusGroup.getErrorNodeMetas().keySet());
        allNodeIds.addAll(nodeStatusGroup.getStopNodeMetas().keySet());
        for (String nodeId : allNodeIds) {
            // Each node's data is deleted from the real, virtual and LLM caches under the same
            // node id.
            roundNodeDataCache.deleteNodeData(accountId, roundId, nodeId);
            roundNodeVirtualDataCache.deleteNodeData(accountId, roundId, nodeId);
            roundNodeLLMDataCache.deleteLLMData(accountId, roundId, nodeId);
        }
    }

    /**
     * Checks if session variable data exists
     */
    public boolean hasSessionVariables(String sessionId) {
        // Null or empty input returns false, the same answer as a session with no rounds.
        if (sessionId == null || sessionId.isEmpty()) {
            return false;
        }
        try {
            String accountId = RequestContext.get().getAccountId();
            String sessionCacheKey = generateSessionCacheKey(accountId, sessionId);
            // True once the session list has at least one round id.
            return remoteCache.getListLength(sessionCacheKey) > 0;
        } catch (Exception e) {
            log.error("Failed to check session variables existence for session " + sessionId, e);
            return false;
        }
    }

    /**
     * Get the latest round ID of the specified session
     */
    public String findLatestRoundId(String sessionId) {
        if (sessionId == null || sessionId.isEmpty()) {
            log.warn("Invalid sessionId for getLatestRoundId: " + sessionId);
            return null;
        }

        try {
            String accountId = RequestContext.get().getAccountId();
            String sessionCacheKey = generateSessionCacheKey(accountId, sessionId);

            String[] rounds = remoteCache.getList(sessionCacheKey);
            // An empty or missing list returns null, as does a failed lookup.
            if (rounds == null || rounds.length <= 0) {
                return null;
            }
            // The last entry is the newest round, because createNewRound appends ids.
            return rounds[rounds.length - 1];
        } catch (Exception e) {
            log.error("Failed to get latest round ID for session " + sessionId, e);
            return null;
        }
    }

    /**
     * Get all rounds of the specified session
     *
     * @param sessionId Session ID
     * @return Array of round IDs, or null
     */
    public String[] findAllRounds(String sessionId) {
        if (sessionId == null || sessionId.isEmpty()) {
            log.warn("Invalid sessionId for getAllRounds: " + sessionId);
            return null;
        }

        try {
            String accountId = RequestContext.get().getAccountId();
            String sessionCacheKey = generateSessionCacheKey(accountId, sessionId);
            String[] rounds = remoteCache.getList(sessionCacheKey);

            // A missing list yields an empty array, while a failure returns null, so callers can
            // tell the two cases apart.
            if (rounds != null) {
                log.debug("Successfully retrieved " + rounds.length + " rounds for session: " + sessionId);
                return rounds;
            } else {
                log.debug("No rounds found for session: " + sessionId);
                return new String[0]; // Returns an empty array instead of null, avoiding null pointer exceptions
            }
        } catch (Exception e) {
            log.error("Failed to get all rounds for session " + sessionId, e);
            return null;
        }
    }

    /**
     * Restoring a Round Context Instance
     */
    public RoundContext restoreRoundContext(String sessionId, String roundId) {
        // Both ids must be non-empty, but only roundId is used in the cache lookups.
        if (sessionId == null || sessionId.isEmpty() || roundId == null || roundId.isEmpty()) {
            log.warn("Cannot restore context: invalid sessionId or roundId");
            return null;
        }
        try {
            String accountId = RequestContext.get().getAccountId();
            RoundMeta roundMeta = roundMetaCache.findRoundMeta(accountId, roundId);
            NodeStatusGroups nodeStatusGroups = roundNodeMetaCache.findNodeStatusGroup(accountId, roundId);
            // The restored context gets the default limits, 10 rounds and 8 hours, not the values
            // the round was created with.
            RoundContext context = new RoundContext(sessionId, roundId, maxRoundHistory, cacheExpirationHours);
            // The stored metadata and status groups replace the fresh context's state.
            context.setRoundMeta(roundMeta);
            context.setNodeStatusGroups(nodeStatusGroups);
            log.info("Successfully restored round context: " + roundId);
            return context;
        } catch (Exception e) {
            log.error("Failed to restore round context for roundId: " + roundId, e);
            return null;
        }
    }

    /**
     * Obtain the data of all executions of a single node
     */
    public List<RoundNodeData> getNodeData(String accountId, String roundId, String nodeId) {
        // Takes accountId as a parameter instead of reading RequestContext.
        if (accountId == null || accountId.isEmpty() || roundId == null || roundId.isEmpty() || nodeId == null || nodeId.isEmpty()) {
            log.warn("Cannot get single node variables: invalid accountId or roundId or nodeId");
            return null;
        }

        // This list is the base result; virtual and LLM data are only merged into entries that are
        // already in it.
        List<RoundNodeData> roundNodeDataByNodeId = roundNodeDataCache.findRoundNodeDataByNodeId(accountId, roundId, nodeId);

        // Checks existence first, so the map is fetched only when virtual data is there.
        boolean existVirtualData = roundNodeVirtualDataCache.isExists(accountId, roundId, nodeId);
        if (CollectionUtils.isNotEmpty(roundNodeDataByNodeId) && existVirtualData) {
            Map<String, RoundNodeData> roundNodeVirtualDataByNodeId = roundNodeVirtualDataCache.findRoundNodeDataByNodeId(accountId, roundId, nodeId);
            roundNodeDataByNodeId.forEach(roundNodeData -> {
                // The map keys are execution ids as strings, so execution 3 is looked up as "3".
                RoundNodeData nodeVirtualData = roundNodeVirtualDataByNodeId.get(String.valueOf(roundNodeData.getExecutionId()));
                if (nodeVirtualData != null) {
                    roundNodeData.setVirtualNodeData(nodeVirtualData);
                }
            });
        }

        // Same merge as above, for LLM data.
        boolean existLLMData = roundNodeLLMDataCache.isExists(accountId, roundId, nodeId);
        if (CollectionUtils.isNotEmpty(roundNodeDataByNodeId) && existLLMData) {
            Map<String, RoundNodeLLMData> roundNodeLLMDataByNodeId = roundNodeLLMDataCache.findRoundNodeDataByNodeId(accountId, roundId, nodeId);
            roundNodeDataByNodeId.forEach(roundNodeData -> {
                RoundNodeLLMData nodeLLMData = roundNodeLLMDataByNodeId.get(String.valueOf(roundNodeData.getExecutionId()));
                if (nodeLLMData != null) {
                    // The user input is copied onto the node data as its own field, and the whole
                    // LLM record is attached as well.
                    roundNodeData.setLlmUserInput(nodeLLMData.getUserInput());
                    roundNodeData.setLlmNodeData(nodeLLMData);
                }
            });
        }
        // Returned as the node-data cache gave it, after the merges.
        return roundNodeDataByNodeId;
    }

    /**
     * Obtain the data of a single node execution
     */
    public RoundNodeData getNodeExecutionData(String accountId, String roundId, String nodeId, int executionId) {
        // Same checks as getNodeData, and null for invalid input.
        if (accountId == null || accountId.isEmpty() || roundId == null || roundId.isEmpty() || nodeId == null || nodeId.isEmpty()) {
            log.warn("Cannot get single node variables: invalid accountId or roundId or nodeId");
            return null;
        }
        // Unlike getNodeData, nothing is merged: no virtual or LLM data is attached.
        return roundNodeDataCache.findRoundNodeDataByExecutionId(accountId, roundId, nodeId, executionId);
    }

    /**
     * Exposes the metadata cache, the same instance this class writes to.
     */
    public RoundMetaCache getRoundMetaCache() {
        return roundMetaCache;
    }

    public RoundNodeLLMDataCache getRoundNodeLLMDataCache() {
        return roundNodeLLMDataCache;
    }

    public RoundTokenCache getRoundTokenCache() {
        return roundTokenCache;
    }

    /**
     * Format is accountId:ai:rt:session:sessionId. A null accountId is appended as the text "null"
     * by StringBuilder.
     */
    private String generateSessionCacheKey(String accountId, String sessionId) {
        return new StringBuilder().append(accountId).append(":").append(CACHE_KEY_SESSION).append(":").append(sessionId).toString();
    }
}
