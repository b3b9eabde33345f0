// Part of the stand-in for com.aspose.words (commercial library, not served): a table row.
package com.aspose.words;

/**
 * A row of a table.
 */
final class Row extends CompositeNode {

    Row(Document document) {
        super(document);
    }

    @Override
    int nodeType() {
        return T_ROW;
    }

    @Override
    String text() {
        return super.text() + "\u0007";
    }
}
