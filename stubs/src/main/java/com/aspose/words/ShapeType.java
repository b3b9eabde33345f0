// Stand-in for com.aspose.words.ShapeType (commercial library, not served): replacement over Apache POI XWPF.
package com.aspose.words;

/**
 * Shape kinds. TEXT_PLAIN_TEXT is WordArt text (used for watermarks).
 */
public final class ShapeType {

    /**
     * Aspose Words declares many more shape kinds, but only this one exists here.
     */
    public static final int TEXT_PLAIN_TEXT = 136;

    private ShapeType() {
    }
}
