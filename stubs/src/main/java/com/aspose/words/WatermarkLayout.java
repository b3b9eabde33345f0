// Stand-in for com.aspose.words.WatermarkLayout (commercial library, not served): replacement over Apache POI XWPF.
package com.aspose.words;

/**
 * Layout of a text watermark.
 */
public final class WatermarkLayout {

    public static final int DIAGONAL = 1;

    private WatermarkLayout() {
    }
}
