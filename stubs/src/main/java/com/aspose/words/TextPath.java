// Stand-in for com.aspose.words.TextPath (commercial library, not served): replacement over Apache POI XWPF.
package com.aspose.words;

/**
 * The text of a WordArt shape.
 */
public class TextPath {

    String text = "";
    String fontFamily = "Arial";

    TextPath() {
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
    }

    public void setFontFamily(String fontFamily) {
        this.fontFamily = fontFamily;
    }
}
