// Part of the stand-in for com.aspose.words (commercial library, not served): a page break in a paragraph.
package com.aspose.words;

/**
 * A page break inside a paragraph.
 */
final class BreakNode extends Node {

    BreakNode(Document document) {
        super(document);
    }

    @Override
    int nodeType() {
        return T_BREAK;
    }

    @Override
    String text() {
        return "\f";
    }
}
