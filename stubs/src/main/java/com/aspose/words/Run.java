// Stand-in for com.aspose.words.Run (commercial library, not served): replacement over Apache POI XWPF.
package com.aspose.words;

/**
 * Text with one character formatting. ControlChar.LINE_BREAK in the text is a line break.
 */
public class Run extends Node {

    final String text;
    final Font font;

    public Run(Document document, String text) {
        this(document, text, new Font());
    }

    Run(Document document, String text, Font font) {
        super(document);
        this.text = text == null ? "" : text;
        this.font = font;
    }

    public Font getFont() {
        return font;
    }

    @Override
    int nodeType() {
        return T_RUN;
    }

    @Override
    String text() {
        return text;
    }
}
