/*
 * Records each node's parent node and the execution status of each node execution, in two remote
 * hashes per account and round, and reads them back grouped for the whole round. The write methods
 * take the expiry in hours from a RoundContext bound to the current thread and throw when none is
 * there. Status fields are named node id, colon, execution number, so one node keeps a separate
 * status per iteration and a later write to the same execution replaces its status.
 * findNodeStatusGroup joins the status hash with the parent hash by node id and feeds each
 * execution into NodeStatusGroups.
 */
package kd.ai.gai.core.flow.var.round.cache;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import kd.ai.gai.core.flow.var.round.RoundContext;
import kd.ai.gai.core.flow.var.round.enums.NodeExecutionStatus;
import kd.ai.gai.core.flow.var.round.model.NodeStatusGroups;
import kd.ai.gai.core.flow.var.round.model.RoundNodeMeta;
import kd.ai.gai.core.flow.var.round.proxy.CacheProxy;
import kd.bos.cache.DistributeSessionlessCache;

/**
 * 轮次节点元数据缓存类
 * 用于存储和管理轮次中节点的父子关系以及执行状态信息。
 * 支持数组迭代器节点的多次执行状态跟踪。
 */
public class RoundNodeMetaCache {

    /**
     * 缓存键前缀：轮次节点父子关系
     */
    private static final String CACHE_KEY_NODE_PARENT_META = "ai:rt:node:parent";

    /**
     * 缓存键前缀：轮次节点当前状态
     */
    private static final String CACHE_KEY_NODE_STATUS = "ai:rt:node:status";

    /**
     * 远程缓存代理，用于实际的数据存储和检索
     */
    private final CacheProxy cache;

    /**
     * 节点ID与执行次数之间的分隔符
     */
    private static final String NODE_ITERATION_SEPARATOR = ":";

    /**
     * 生成轮次节点父子关系缓存键
     *
     * @param accountId 账户ID
     * @param roundId   轮次ID
     * @return 生成的缓存键
     */
    private String generateRoundNodeParentMetaKey(String accountId, String roundId) {
        // One hash per round with the node id as field and the parent node id as value, so a node
        // stored twice keeps only its last parent.
        return accountId + ":" +
                CACHE_KEY_NODE_PARENT_META + ":" +
                roundId;
    }

    /**
     * 生成轮次节点当前状态缓存键
     *
     * @param accountId  账户ID
     * @param roundId    轮次ID
     * @return 生成的缓存键
     */
    private static String generateRoundNodeStatusKey(String accountId, String roundId) {
        // The two prefixes keep the status hash and the parent hash of the same round in separate
        // keys.
        return accountId + ":" +
                CACHE_KEY_NODE_STATUS + ":" +
                roundId;
    }

    // ==================== 构造函数 ====================

    /**
     * 构造函数，使用缓存代理初始化RoundNodeMetaCache
     *
     * @param cache 要使用的缓存代理
     */
    public RoundNodeMetaCache(CacheProxy cache) {
        this.cache = cache;
    }

    /**
     * 构造函数，使用分布式缓存初始化RoundNodeMetaCache
     *
     * @param cache 要使用的分布式缓存
     * @deprecated 构造函数
     */
    @Deprecated
    public RoundNodeMetaCache(DistributeSessionlessCache cache) {
        this.cache = CacheProxy.createInstance(cache);
    }

    public void storeRoundNodeMetadata(String accountId, String roundId, String nodeId, String parentNodeId) {
        Optional<RoundContext> roundContextOptional = RoundContext.getFromCurrentThread();
        // Fails before writing anything when no context is bound, since the expiry comes only from
        // it.
        if (!roundContextOptional.isPresent()) {
            throw new RuntimeException("RoundContext not found in current thread.");
        }
        String roundNodeBlockMetaKey = generateRoundNodeParentMetaKey(accountId, roundId);
        cache.put(
                roundNodeBlockMetaKey,
                nodeId,
                parentNodeId,
                roundContextOptional.get().getExpirationHours(),
                TimeUnit.HOURS);
    }

    public void storeInitializingNodeStatus(String accountId,
                                            String roundId, String nodeId, int executionId) {
        // All four status methods write the same field for a given node and execution, so a
        // terminal status written later replaces this in-progress one.
        storeNodeStatus(accountId, roundId, nodeId, executionId, NodeExecutionStatus.IN_PROGRESS);
    }

    public void storeCompletedNodeStatus(String accountId,
                                         String roundId, String nodeId, int executionId) {
        storeNodeStatus(accountId, roundId, nodeId, executionId, NodeExecutionStatus.COMPLETED);
    }

    public void storeErrorNodeStatus(String accountId,
                                     String roundId, String nodeId, int executionId) {
        storeNodeStatus(accountId, roundId, nodeId, executionId, NodeExecutionStatus.ERROR);
    }

    public void storeStopNodeStatus(String accountId,
                                    String roundId, String nodeId, int executionId) {
        storeNodeStatus(accountId, roundId, nodeId, executionId, NodeExecutionStatus.STOP);
    }

    /**
     * 追加新的节点执行状态信息（支持数组节点多次执行记录）
     *
     * @param accountId            账户ID
     * @param roundId              轮次ID
     * @param nodeId               节点ID
     * @param executionId          节点执行ID
     * @param nodeExecutionStatus  执行状态枚举
     */
    private void storeNodeStatus(String accountId,
                                  String roundId,
                                  String nodeId,
                                  int executionId,
                                  NodeExecutionStatus nodeExecutionStatus) {
        Optional<RoundContext> roundContextOptional = RoundContext.getFromCurrentThread();
        if (!roundContextOptional.isPresent()) {
            throw new RuntimeException("RoundContext not found in current thread.");
        }
        String nodeStatusCacheKey = generateRoundNodeStatusKey(accountId, roundId);
        // Field example: node llm_1 with executionId 2 becomes llm_1:2 with value COMPLETED; the
        // enum name is what findNodeStatus reads back with valueOf.
        cache.put(
                nodeStatusCacheKey,
                nodeId + NODE_ITERATION_SEPARATOR + executionId,
                nodeExecutionStatus.name(),
                roundContextOptional.get().getExpirationHours(),
                TimeUnit.HOURS);
    }

    /**
     * 获取当前轮次所有节点执行状态信息
     *
     * @param accountId 账户ID
     * @param roundId   轮次ID
     * @return 节点执行状态数据
     */
    public NodeStatusGroups findNodeStatusGroup(String accountId,
                                                String roundId) {
        // 创建结果对象
        NodeStatusGroups nodeStatusGroups = new NodeStatusGroups();

        // 获取节点状态数据
        Map<String, Map<Integer, NodeExecutionStatus>> nodeStatus
                = findNodeStatus(accountId, roundId);

        // 获取节点父子关系数据
        Map<String, String> nodeParentMeta = findNodeParentMeta(accountId, roundId);

        // 构建节点状态组信息
        for (Map.Entry<String, Map<Integer, NodeExecutionStatus>> entry : nodeStatus.entrySet()) {
            String nodeId = entry.getKey();
            Map<Integer, NodeExecutionStatus> nodeStatusMap = entry.getValue();
            // Null when no parent was stored for the node; its executions are still grouped, with
            // a null parent.
            String parentId = nodeParentMeta.get(nodeId);

            for (Map.Entry<Integer, NodeExecutionStatus> nodeStatusEntry : nodeStatusMap.entrySet()) {
                int executionId = nodeStatusEntry.getKey();
                NodeExecutionStatus nodeExecutionStatus = nodeStatusEntry.getValue();
                // The status passed in is that of the current execution, and the execution number
                // is then appended to the meta returned.
                RoundNodeMeta nodeMeta
                        = nodeStatusGroups.getOrCreateNodeMeta(nodeId, parentId, nodeExecutionStatus);
                nodeMeta.appendNodeExecutionMeta(executionId);
            }
        }
        return nodeStatusGroups;
    }

    /**
     * 获取当前轮次所有节点父子关系信息
     *
     * @param accountId 账户ID
     * @param roundId   轮次ID
     * @return 节点父子关系数据
     */
    private Map<String, String> findNodeParentMeta(String accountId,
                                                  String roundId) {
        String roundNodeBlockMetaKey = generateRoundNodeParentMetaKey(accountId, roundId);
        return cache.getAll(roundNodeBlockMetaKey);
    }

    /**
     * 从缓存中获取轮次节点执行状态信息（支持数组节点多次执行）
     *
     * @param accountId 账户ID
     * @param roundId   轮次ID
     * @return 节点状态映射表，第一层key为节点id，第二层key为节点执行次数，值：执行状态
     */
    private Map<String, Map<Integer, NodeExecutionStatus>> findNodeStatus(String accountId,
                                                                         String roundId) {
        // The outer map keeps the order in which getAll returned the fields; the per-node
        // execution maps are plain HashMaps with no order.
        Map<String, Map<Integer, NodeExecutionStatus>> result = new LinkedHashMap<>();
        String roundNodeStatusKey = generateRoundNodeStatusKey(accountId, roundId);
        Map<String, String> cacheResult = cache.getAll(roundNodeStatusKey);
        for (Map.Entry<String, String> entry : cacheResult.entrySet()) {
            String nodeExecutionKey = entry.getKey();
            // Splits on the same colon storeNodeStatus used, taking part 0 as node id and part 1
            // as execution number, which lines up for node ids without a colon; llm_1:2 gives node
            // llm_1 and execution 2.
            String[] nodeExecutionParts = nodeExecutionKey.split(":");
            String nodeId = nodeExecutionParts[0];
            String executionIdStr = nodeExecutionParts[1];
            int executionId = Integer.parseInt(executionIdStr);
            // valueOf needs the exact enum name written by storeNodeStatus and throws
            // IllegalArgumentException on any other text, failing the whole read.
            NodeExecutionStatus nodeExecutionStatus = NodeExecutionStatus.valueOf(entry.getValue());
            result.computeIfAbsent(nodeId, k -> new HashMap<>())
                    .put(executionId, nodeExecutionStatus);
        }
        return result;
    }

}
