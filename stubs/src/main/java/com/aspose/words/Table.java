// Stand-in for com.aspose.words.Table (commercial library, not served): replacement over Apache POI XWPF.
package com.aspose.words;

/**
 * A table: rows of cells, each cell holding paragraphs. Rows may have different cell counts.
 */
public class Table extends CompositeNode {

    /** AutoFitBehavior, or -1 when never set. */
    int autoFit = -1;

    Table(Document document) {
        super(document);
    }

    /**
     * Only records the behaviour, while Aspose Words resizes the table at once.
     */
    public void autoFit(int behavior) {
        this.autoFit = behavior;
    }

    @Override
    int nodeType() {
        return T_TABLE;
    }
}
