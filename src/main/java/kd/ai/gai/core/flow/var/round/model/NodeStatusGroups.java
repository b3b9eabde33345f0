/*
 * Sorts a round's node records into four insertion-ordered maps, one for each NodeExecutionStatus,
 * each keyed by node id. getOrCreateNodeMeta fills them, and the getters hand out the live maps,
 * so changes made through a getter affect this object.
 */
package kd.ai.gai.core.flow.var.round.model;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import kd.ai.gai.core.flow.var.round.enums.NodeExecutionStatus;

/**
 * 节点执行状态分组结构
 */
public class NodeStatusGroups {
    // 初始化状态的节点执行记录
    private Map<String, RoundNodeMeta> initNodeMetas = new LinkedHashMap<>(8);
    // 完成状态的节点执行记录
    private Map<String, RoundNodeMeta> completedNodeMetas = new LinkedHashMap<>(8);
    // 错误状态的节点执行记录
    private Map<String, RoundNodeMeta> errorNodeMetas = new LinkedHashMap<>(8);

    // 停止状态的节点执行记录
    private Map<String, RoundNodeMeta> stopNodeMetas = new LinkedHashMap<>(8);

    public RoundNodeMeta getOrCreateNodeMeta(String nodeId, String parentNodeId, NodeExecutionStatus status) {
        // The factory ignores its key argument and uses the captured nodeId, which equals it.
        // computeIfAbsent returns an existing entry unchanged, so a later call with a different
        // parentNodeId leaves the stored parent as it was. The same node id may also be present in
        // several maps at once.
        Function<String, RoundNodeMeta> nodeMetaFunction = n -> new RoundNodeMeta(nodeId, parentNodeId);
        switch (status) {
            case IN_PROGRESS:
                return initNodeMetas.computeIfAbsent(nodeId, nodeMetaFunction);
            case COMPLETED:
                return completedNodeMetas.computeIfAbsent(nodeId, nodeMetaFunction);
            case ERROR:
                return errorNodeMetas.computeIfAbsent(nodeId, nodeMetaFunction);
            case STOP:
                return stopNodeMetas.computeIfAbsent(nodeId, nodeMetaFunction);
            default:
                throw new IllegalArgumentException("Unknown status: " + status);
        }
    }

    public Map<String, RoundNodeMeta> getInitNodeMetas() {
        return initNodeMetas;
    }

    public Map<String, RoundNodeMeta> getCompletedNodeMetas() {
        return completedNodeMetas;
    }

    public Map<String, RoundNodeMeta> getErrorNodeMetas() {
        return errorNodeMetas;
    }

    public Map<String, RoundNodeMeta> getStopNodeMetas() {
        return stopNodeMetas;
    }
}
