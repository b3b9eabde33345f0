// Stand-in for com.aspose.words.StyleType (commercial library, not served): replacement over Apache POI XWPF.
package com.aspose.words;

/**
 * Style kinds.
 */
public final class StyleType {

    public static final int PARAGRAPH = 1;

    private StyleType() {
    }
}
