// Stand-in for com.aspose.words.LineSpacingRule (commercial library, not served): replacement over Apache POI XWPF.
package com.aspose.words;

/**
 * Line spacing rules. MULTIPLE: the spacing is given in points, 12 points being one line.
 */
public final class LineSpacingRule {

    public static final int MULTIPLE = 2;

    private LineSpacingRule() {
    }
}
