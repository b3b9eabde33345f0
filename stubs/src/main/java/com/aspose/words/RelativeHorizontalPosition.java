// Stand-in for com.aspose.words.RelativeHorizontalPosition (commercial library, not served): replacement over Apache POI XWPF.
package com.aspose.words;

/**
 * What a floating shape is positioned against horizontally.
 */
public final class RelativeHorizontalPosition {

    public static final int PAGE = 1;

    private RelativeHorizontalPosition() {
    }
}
