/*
 * Represents a tree in which each node holds its own field map and a list of its children.
 * parentId records the link upward and children hold the links downward; nothing here checks that
 * the two agree.
 */
package kd.ai.gai.core.search.index.param.structured;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One node of a level (tree) knowledge base with its field values (keyed by field names) and its
 * child nodes. External repos return the same shape as JSON.
 */
public class StructuredNodeData implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private Long parentId;
    private String name;
    private Map<String, Object> data;
    /**
     * Starts as an empty list, so a freshly created node never returns null from getChildren and
     * callers can add children directly.
     */
    private List<StructuredNodeData> children = new ArrayList<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }

    public List<StructuredNodeData> getChildren() {
        return children;
    }

    public void setChildren(List<StructuredNodeData> children) {
        // Null is replaced by a new empty list to keep getChildren non-null; any other list is
        // stored as is, so later changes to it show through this node.
        this.children = children == null ? new ArrayList<>() : children;
    }

    @Override
    public String toString() {
        // Children are printed through their own toString, so the text covers the whole subtree
        // below this node.
        return "StructuredNodeData{id=" + id + ", parentId=" + parentId + ", name='" + name + "', data=" + data
                + ", children=" + children + '}';
    }
}
