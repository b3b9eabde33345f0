// Part of the stand-in for com.aspose.words (commercial library, not served): a table cell.
package com.aspose.words;

/**
 * A cell of a table row, holding paragraphs.
 */
final class Cell extends CompositeNode {

    CellFormat format = new CellFormat();

    Cell(Document document) {
        super(document);
    }

    @Override
    int nodeType() {
        return T_CELL;
    }

    @Override
    String text() {
        String t = super.text();
        return (t.endsWith("\r") ? t.substring(0, t.length() - 1) : t) + "\u0007";
    }
}
