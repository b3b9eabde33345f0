/*
 * Serializable bean for a flow's debug state: a string breakpoint node id, a suspend flag, an int
 * executing node id, a long flow id and a map snapshot, each read and written through plain
 * accessors with no checks.
 */
package kd.ai.gai.core.domain.vo;

import java.io.Serializable;
import java.util.Map;

/**
 * 流程调试信息（开始节点的 debug_info）：调试断点节点、是否已挂起、当前执行到的节点，
 * 以及挂起时的流程 id 与运行时快照。
 */
public class DebugInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String debugNodeId;
    private boolean suspend;
    /**
     * Held as an int while debugNodeId is a String, so comparing the two needs a conversion.
     */
    private int execNodeId;
    private long flowId;
    /**
     * Stored and returned as the same map reference.
     */
    private Map<String, Object> runtimeDoc;

    public DebugInfo() {
    }

    public String getDebugNodeId() {
        return debugNodeId;
    }

    public void setDebugNodeId(String debugNodeId) {
        this.debugNodeId = debugNodeId;
    }

    public boolean isSuspend() {
        return suspend;
    }

    public void setSuspend(boolean suspend) {
        this.suspend = suspend;
    }

    public int getExecNodeId() {
        return execNodeId;
    }

    public void setExecNodeId(int execNodeId) {
        this.execNodeId = execNodeId;
    }

    public long getFlowId() {
        return flowId;
    }

    public void setFlowId(long flowId) {
        this.flowId = flowId;
    }

    public Map<String, Object> getRuntimeDoc() {
        return runtimeDoc;
    }

    public void setRuntimeDoc(Map<String, Object> runtimeDoc) {
        this.runtimeDoc = runtimeDoc;
    }
}
