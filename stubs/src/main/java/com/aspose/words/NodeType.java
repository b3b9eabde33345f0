// Stand-in for com.aspose.words.NodeType (commercial library, not served): replacement over Apache POI XWPF.
package com.aspose.words;

/**
 * Node kinds, for getChildNodes.
 */
public final class NodeType {

    public static final int PARAGRAPH = 8;

    private NodeType() {
    }
}
