// Stand-in for com.aspose.words.WrapType (commercial library, not served): replacement over Apache POI XWPF.
package com.aspose.words;

/**
 * How text wraps around a floating shape. NONE: the shape floats over (or behind) the text.
 */
public final class WrapType {

    public static final int NONE = 3;

    private WrapType() {
    }
}
