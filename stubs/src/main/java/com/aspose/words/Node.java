// Stand-in for com.aspose.words.Node (commercial library, not served): replacement over Apache POI XWPF.
package com.aspose.words;

/**
 * A node of the document tree. The tree is kept in memory and written out as a .docx by
 * {@link Document#save}.
 */
public abstract class Node {

    static final int T_SECTION = 2;
    static final int T_BODY = 3;
    static final int T_HEADER_FOOTER = 4;
    static final int T_TABLE = 5;
    static final int T_ROW = 6;
    static final int T_CELL = 7;
    static final int T_RUN = 21;
    static final int T_FIELD = 22;
    static final int T_BREAK = 23;
    static final int T_SHAPE = 18;

    final Document document;
    CompositeNode parent;

    Node(Document document) {
        this.document = document;
    }

    abstract int nodeType();

    /** Plain text of the node, paragraphs ended by "\r". */
    abstract String text();

    /** The node before this one under the same parent, or null. */
    public Node getPreviousSibling() {
        if (parent == null) {
            return null;
        }
        int i = parent.children.indexOf(this);
        return i > 0 ? parent.children.get(i - 1) : null;
    }
}
