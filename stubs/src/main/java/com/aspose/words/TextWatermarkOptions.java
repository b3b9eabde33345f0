// Stand-in for com.aspose.words.TextWatermarkOptions (commercial library, not served): replacement over Apache POI XWPF.
package com.aspose.words;

import java.awt.Color;

/**
 * Look of a text watermark: font, size in points (0: fitted to the page), colour, layout, and
 * semi-transparency (on by default).
 */
public class TextWatermarkOptions {

    String fontFamily = "Calibri";
    double fontSize;
    Color color = Color.LIGHT_GRAY;
    int layout = WatermarkLayout.DIAGONAL;
    /**
     * There is no setter here, so it always stays true, while Aspose Words lets it be switched
     * off.
     */
    boolean semitransparent = true;

    public void setFontFamily(String fontFamily) {
        this.fontFamily = fontFamily;
    }

    public void setFontSize(double fontSize) {
        this.fontSize = fontSize;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public void setLayout(int layout) {
        this.layout = layout;
    }
}
