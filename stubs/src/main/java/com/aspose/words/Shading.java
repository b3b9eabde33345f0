// Stand-in for com.aspose.words.Shading (commercial library, not served): replacement over Apache POI XWPF.
package com.aspose.words;

import java.awt.Color;

/**
 * Background shading of a table cell.
 */
public class Shading {

    Color background;

    Shading() {
    }

    public void setBackgroundPatternColor(Color color) {
        this.background = color;
    }

    /**
     * Only the background colour is held and reset here, while Aspose Words clears all of the
     * cell's shading.
     */
    public void clearFormatting() {
        this.background = null;
    }
}
