// Stand-in for com.aspose.words.Font (commercial library, not served): replacement over Apache POI XWPF.
package com.aspose.words;

import java.awt.Color;

/**
 * Character formatting of a run, of a style, or of the builder's next runs. An attribute never
 * set is inherited (from the paragraph's style, then from Normal).
 */
public class Font {

    String name;
    Double size;
    Color color;
    Boolean bold;
    Boolean italic;
    Boolean superscript;

    /**
     * True for the builder's font: turning bold, italic or superscript off there returns the
     * attribute to the paragraph style's value instead of forcing it off.
     */
    final boolean inheritOnOff;

    Font() {
        this(false);
    }

    Font(boolean inheritOnOff) {
        this.inheritOnOff = inheritOnOff;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** Size in points. */
    public void setSize(double size) {
        this.size = size;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public void setBold(boolean bold) {
        this.bold = bold || !inheritOnOff ? Boolean.valueOf(bold) : null;
    }

    public void setItalic(boolean italic) {
        this.italic = italic || !inheritOnOff ? Boolean.valueOf(italic) : null;
    }

    public void setSuperscript(boolean superscript) {
        this.superscript = superscript || !inheritOnOff ? Boolean.valueOf(superscript) : null;
    }

    Font copy() {
        Font f = new Font();
        f.name = name;
        f.size = size;
        f.color = color;
        f.bold = bold;
        f.italic = italic;
        f.superscript = superscript;
        return f;
    }
}
