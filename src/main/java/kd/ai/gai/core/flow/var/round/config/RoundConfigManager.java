/*
 * Decides whether a node's parameters are recorded in a round. The global RoundRecordMode is
 * checked first, and only in PRECISE mode does shouldRecord look up the per-node directions added
 * by enableNodeRecord. The mode field is volatile and the node map is a ConcurrentHashMap, so a
 * change made on one thread is seen by later calls on other threads.
 */
package kd.ai.gai.core.flow.var.round.config;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import kd.ai.gai.core.flow.param.dimension.ParamDirection;
import kd.ai.gai.core.flow.var.round.enums.RoundRecordMode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 轮次配置管理器，用于管理流程、节点级别的参数记录
 */
public class RoundConfigManager {
    private static final Log logger = LogFactory.getLog(RoundConfigManager.class);
    // 单个节点的测试模式记录key
    public static final String RECORD_ENABLED_NODES_KEY = "_EnableNodeRecords";

    //节点ID缓存，记录了那些节点需要启用参数保存
    private final Map<String, ParamDirection> recordEnabledNodes = new ConcurrentHashMap<>(8);
    //全局参数保存模式
    private volatile RoundRecordMode globalMode = RoundRecordMode.PRECISE;

    /**
     * 设置全局参数保存模式
     */
    public void setGlobalMode(RoundRecordMode mode) {
        // The mode must not be null, because shouldRecord switches on this field and a switch on a
        // null enum throws NullPointerException.
        this.globalMode = mode;
        logger.info("Set global round record mode: {}", mode);
    }

    /**
     * 获取全局参数保存模式
     */
    public RoundRecordMode getGlobalMode() {
        return globalMode;
    }

    /**
     * 启用指定节点的参数保存
     */
    public void enableNodeRecord(long flowId, long nodeId, ParamDirection paramDirection) {
        // Keys have the form flowId:nodeId, so flow 12 and node 5 give "12:5", and shouldRecord
        // must build the identical string. A repeat call for the same node replaces the direction,
        // and a null direction makes the map throw.
        String nodeKey = flowId + ":" + nodeId;
        recordEnabledNodes.put(nodeKey, paramDirection);
        logger.debug("Enabled record for node: {}", nodeKey);
    }

    /**
     * 禁用指定节点的参数保存
     */
    public void disableNodeRecord(long flowId, long nodeId) {
        String nodeKey = flowId + ":" + nodeId;
        recordEnabledNodes.remove(nodeKey);
        logger.debug("Disabled record for node: {}", nodeKey);
    }

    /**
     * 判断当前节点是否需要保存楼层结构，返回需要保存的入参、出参类型
     */
    public Optional<ParamDirection> shouldRecord(long flowId, int nodeId) {
        switch (globalMode) {
            case DISABLED:
                // 全局禁用时，不保存任何执行结果
                return Optional.empty();
            case DEBUG_FULL:
                // 使用调试模式时，所有节点都需要保存执行结果
                return Optional.of(ParamDirection.BOTH);
            case PRECISE:
                // 使用生产模式时，需要判断指定的节点是否需要保存执行结果
                String nodeKey = flowId + ":" + nodeId;
                ParamDirection paramDirection = recordEnabledNodes.get(nodeKey);
                return Optional.ofNullable(paramDirection);
        }
        return Optional.empty();
    }

    /**
     * 清理所有配置
     */
    public void clear() {
        recordEnabledNodes.clear();
        // This resets the mode to DISABLED, not to the PRECISE value the field starts with, so
        // nothing is recorded after clear until setGlobalMode is called again.
        globalMode = RoundRecordMode.DISABLED;
        logger.debug("Cleared all round record configurations");
    }
}
