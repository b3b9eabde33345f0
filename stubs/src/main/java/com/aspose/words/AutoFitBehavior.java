// Stand-in for com.aspose.words.AutoFitBehavior (commercial library, not served): replacement over Apache POI XWPF.
package com.aspose.words;

/**
 * How a table sizes its columns: to its contents, or to the page width.
 */
public final class AutoFitBehavior {

    public static final int AUTO_FIT_TO_CONTENTS = 0;
    public static final int AUTO_FIT_TO_WINDOW = 1;

    private AutoFitBehavior() {
    }
}
