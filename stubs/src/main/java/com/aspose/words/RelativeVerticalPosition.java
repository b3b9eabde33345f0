// Stand-in for com.aspose.words.RelativeVerticalPosition (commercial library, not served): replacement over Apache POI XWPF.
package com.aspose.words;

/**
 * What a floating shape is positioned against vertically.
 */
public final class RelativeVerticalPosition {

    public static final int PAGE = 1;

    private RelativeVerticalPosition() {
    }
}
