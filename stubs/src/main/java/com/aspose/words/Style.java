// Stand-in for com.aspose.words.Style (commercial library, not served): replacement over Apache POI XWPF.
package com.aspose.words;

/**
 * A paragraph style: a name, character formatting and paragraph formatting.
 */
public class Style {

    final String name;
    /** StyleIdentifier of a built-in style, -1 for a user style. */
    final int identifier;
    final Font font = new Font();
    final ParagraphFormat paragraphFormat = new ParagraphFormat(null);

    /**
     * User styles get identifier -1 here, where Aspose Words reports StyleIdentifier.USER.
     */
    Style(String name, int identifier) {
        this.name = name;
        this.identifier = identifier;
    }

    public String getName() {
        return name;
    }

    public Font getFont() {
        return font;
    }

    public ParagraphFormat getParagraphFormat() {
        return paragraphFormat;
    }
}
