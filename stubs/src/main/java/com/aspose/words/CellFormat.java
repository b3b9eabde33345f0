// Stand-in for com.aspose.words.CellFormat (commercial library, not served): replacement over Apache POI XWPF.
package com.aspose.words;

/**
 * Formatting of a table cell. The builder's cell format is that of its current cell, and a new
 * cell starts with a copy of it.
 */
public class CellFormat {

    /** Preferred width in points; 0 or less means automatic. */
    double width;
    Shading shading = new Shading();

    CellFormat() {
    }

    public void setWidth(double points) {
        this.width = points;
    }

    public Shading getShading() {
        return shading;
    }

    CellFormat copy() {
        CellFormat c = new CellFormat();
        c.width = width;
        c.shading.background = shading.background;
        return c;
    }
}
