/*
 * Extends TraceNode with flow position data: a flow id, a runtime id path, and the node's own and
 * parent log ids. The constructors only pass their arguments to the matching TraceNode
 * constructors and leave the four flow fields null until setFlowInfo or the individual setters
 * run.
 */
package kd.ai.gai.core.trace.entity;

public class FlowTraceNode extends TraceNode{

    private String flowId;

    private String runtimeId;
    /**
     * 父节点的log id
     * NOTE:需要正确的设置 ！！
     * */
    private String parentLogId;

    /**
     * 节点的log id
     * */
    private String logId;

    public FlowTraceNode(){}
    public FlowTraceNode(String nodeId, String nodeName) {
        super(nodeId, nodeName);
    }
    public FlowTraceNode(String nodeId, String nodeName, String parentId) {
        super(nodeId, nodeName, parentId);
    }
    public FlowTraceNode(String nodeId, String nodeName, String parentId, String nodeType) {
        super(nodeId, nodeName, parentId, nodeType);
    }

    public String getFlowId() {
        return flowId;
    }

    public void setFlowId(String flowId) {
        this.flowId = flowId;
    }

    public String getRuntimeId() {
        return runtimeId;
    }

    public void setRuntimeId(String runtimeId) {
        this.runtimeId = runtimeId;
    }

    /**
     * Returns the part of runtimeId after the last "].", or the whole value if there is none; for
     * "a[1].b[2].c" the last match is at index 8, so the result is substring(10), "c". A null
     * runtimeId throws NullPointerException.
     */
    public String getCurrentRuntimeId(){
        int index = runtimeId.lastIndexOf("].");
        return index < 0 ? runtimeId : runtimeId.substring(index+2);
    }

    public String getParentLogId() {
        return parentLogId;
    }

    public void setParentLogId(String parentLogId) {
        this.parentLogId = parentLogId;
    }

    public String getLogId() {
        return logId;
    }

    public void setLogId(String logId) {
        this.logId = logId;
    }

    /**
     * Argument order is logId then parentLogId; swapping them at a call site stores the two ids in
     * each other's fields without any error.
     */
    public void setFlowInfo(String flowId,String runtimeId,String logId,String parentLogId){
        setFlowId(flowId);
        setRuntimeId(runtimeId);
        setLogId(logId);
        setParentLogId(parentLogId);
    }
}
