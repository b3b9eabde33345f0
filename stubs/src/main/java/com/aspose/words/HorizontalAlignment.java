// Stand-in for com.aspose.words.HorizontalAlignment (commercial library, not served): replacement over Apache POI XWPF.
package com.aspose.words;

/**
 * Horizontal alignment of a floating shape.
 */
public final class HorizontalAlignment {

    public static final int CENTER = 2;

    private HorizontalAlignment() {
    }
}
