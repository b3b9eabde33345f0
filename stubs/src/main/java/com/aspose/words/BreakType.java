// Stand-in for com.aspose.words.BreakType (commercial library, not served): replacement over Apache POI XWPF.
package com.aspose.words;

/**
 * Break kinds for DocumentBuilder.insertBreak.
 */
public final class BreakType {

    public static final int PAGE_BREAK = 1;

    private BreakType() {
    }
}
