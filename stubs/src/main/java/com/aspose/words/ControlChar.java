// Stand-in for com.aspose.words.ControlChar (commercial library, not served): replacement over Apache POI XWPF.
package com.aspose.words;

/**
 * Control characters inside run text.
 */
public final class ControlChar {

    /** A line break inside a paragraph. */
    public static final String LINE_BREAK = "\u000b";

    private ControlChar() {
    }
}
