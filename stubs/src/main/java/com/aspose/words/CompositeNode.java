// Stand-in for com.aspose.words.CompositeNode (commercial library, not served): replacement over Apache POI XWPF.
package com.aspose.words;

import java.util.ArrayList;
import java.util.List;

/**
 * A node with child nodes.
 */
public abstract class CompositeNode extends Node {

    final List<Node> children = new ArrayList<>();

    CompositeNode(Document document) {
        super(document);
    }

    /** Adds the node as the last child, taking it away from its former parent. */
    public <T extends Node> T appendChild(T node) {
        insert(children.size(), node);
        return node;
    }

    public <T extends Node> T removeChild(T node) {
        if (node.parent != this) {
            throw new IllegalArgumentException("the node is not a child of this node");
        }
        children.remove(node);
        node.parent = null;
        return node;
    }

    public void removeAllChildren() {
        for (Node n : children) {
            n.parent = null;
        }
        children.clear();
    }

    /** The descendants (isDeep) or children of the given node type, in document order. */
    public NodeCollection getChildNodes(int nodeType, boolean isDeep) {
        // Aspose's NodeCollection is live, but this one is a snapshot: nodes added or removed
        // afterwards do not show in it.
        NodeCollection<Node> out = new NodeCollection<>();
        collect(this, nodeType, isDeep, out);
        return out;
    }

    private static void collect(CompositeNode node, int nodeType, boolean deep, NodeCollection<Node> out) {
        for (Node child : node.children) {
            if (child.nodeType() == nodeType) {
                out.items.add(child);
            }
            if (deep && child instanceof CompositeNode) {
                collect((CompositeNode) child, nodeType, true, out);
            }
        }
    }

    void insert(int index, Node node) {
        if (node == null) {
            throw new IllegalArgumentException("node is null");
        }
        if (node.document != document) {
            throw new IllegalArgumentException("the node belongs to another document");
        }
        if (node.parent != null) {
            node.parent.removeChild(node);
            index = Math.min(index, children.size());
        }
        children.add(index, node);
        node.parent = this;
    }

    void insertBefore(Node node, Node ref) {
        int i = children.indexOf(ref);
        insert(i < 0 ? children.size() : i, node);
    }

    void insertAfter(Node node, Node ref) {
        int i = children.indexOf(ref);
        // Aspose inserts at the beginning when ref is null, whereas here a null or absent ref
        // appends at the end.
        insert(i < 0 ? children.size() : i + 1, node);
    }

    @Override
    String text() {
        StringBuilder sb = new StringBuilder();
        for (Node n : children) {
            sb.append(n.text());
        }
        return sb.toString();
    }
}
