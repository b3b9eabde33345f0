// Stand-in for com.aspose.words.VerticalAlignment (commercial library, not served): replacement over Apache POI XWPF.
package com.aspose.words;

/**
 * Vertical alignment of a floating shape.
 */
public final class VerticalAlignment {

    public static final int CENTER = 2;

    private VerticalAlignment() {
    }
}
