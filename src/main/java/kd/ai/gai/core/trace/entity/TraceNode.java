/*
 * A plain serializable node of a trace tree, linked to its parent through parentId. The
 * constructors chain, each longer form setting one more field, and any field left out stays null.
 */
package kd.ai.gai.core.trace.entity;

import java.io.Serializable;

/**
 * 追踪树上的一个节点：节点 id、名称、父节点 id 与节点类型。
 */
public class TraceNode implements Serializable {

    private static final long serialVersionUID = 1L;

    private String nodeId;
    private String nodeName;
    /**
     * Holds the nodeId of the parent node; nothing here checks that such a node exists.
     */
    private String parentId;
    private String nodeType;

    public TraceNode() {
    }

    public TraceNode(String nodeId, String nodeName) {
        this.nodeId = nodeId;
        this.nodeName = nodeName;
    }

    public TraceNode(String nodeId, String nodeName, String parentId) {
        this(nodeId, nodeName);
        this.parentId = parentId;
    }

    public TraceNode(String nodeId, String nodeName, String parentId, String nodeType) {
        this(nodeId, nodeName, parentId);
        this.nodeType = nodeType;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getNodeType() {
        return nodeType;
    }

    public void setNodeType(String nodeType) {
        this.nodeType = nodeType;
    }
}
