// Stand-in for com.aspose.words.ParagraphAlignment (commercial library, not served): replacement over Apache POI XWPF.
package com.aspose.words;

/**
 * Paragraph alignment values.
 */
public final class ParagraphAlignment {

    public static final int LEFT = 0;
    public static final int CENTER = 1;
    public static final int RIGHT = 2;

    private ParagraphAlignment() {
    }
}
