/*
 * Carries one async branch: its actions in walk order from begin node to end node, plus the
 * variable ids the branch reads and writes. The static ASYNC_END_NODE_MAP holds, per flow id, the
 * ids of branch end nodes. An id is recorded when its branch begins and consumed when that end
 * node is built, and clearAsyncCache drops a whole flow's entry.
 */
package kd.ai.gai.core.flow.build.async;

import com.alibaba.fastjson.annotation.JSONField;

import java.beans.Transient;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.Flow;

/**
 * 异步分支路径
 */
public class AsyncBranchPath {
    // 记录异步分支的结束节点
    // key 为 图id, value 为结束节点id集合
    public static final ConcurrentHashMap<Long, Set<Integer>> ASYNC_END_NODE_MAP = new ConcurrentHashMap<>();

    /**
     * Order matters: index 0 is the begin node and the last index is the end node.
     */
    private List<Action> actions;
    private Set<String> inputVariableIds;
    private Set<String> outputVariableIds;

    /**
     * The collection getters create an empty collection on first use so callers can add to it
     * directly; a setter that stores null is undone by the next getter call.
     */
    public List<Action> getActions() {
        if (actions == null) {
            actions = new ArrayList<>(1);
        }
        return actions;
    }

    public void setActions(List<Action> actions) {
        this.actions = actions;
    }

    /**
     * Both need at least one added action, since they only index into actions; they are excluded
     * from fastjson output and marked transient for java.beans.
     */
    @Transient
    @JSONField(serialize = false)
    public Action getBeginNode() {
        return actions.get(0);
    }

    @Transient
    @JSONField(serialize = false)
    public Action getEndNode() {
        return actions.get(actions.size()-1);
    }

    public Set<String> getInputVariableIds() {
        if (inputVariableIds == null) {
            inputVariableIds = new HashSet<>(1);
        }
        return inputVariableIds;
    }

    public void setInputVariableIds(Set<String> inputVariableIds) {
        this.inputVariableIds = inputVariableIds;
    }

    public Set<String> getOutputVariableIds() {
        if (outputVariableIds == null) {
            outputVariableIds = new HashSet<>(1);
        }
        return outputVariableIds;
    }

    public void setOutputVariableIds(Set<String> outputVariableIds) {
        this.outputVariableIds = outputVariableIds;
    }


    /**
     * Long.valueOf makes the key match the map's Long keys.
     */
    public static void clearAsyncCache(Flow gaiFlow) {
        ASYNC_END_NODE_MAP.remove(Long.valueOf(gaiFlow.getId()));
    }
}
