// Stand-in for com.aspose.words.StyleIdentifier (commercial library, not served): replacement over Apache POI XWPF.
package com.aspose.words;

/**
 * Locale-independent identifiers of built-in styles.
 */
public final class StyleIdentifier {

    /**
     * Aspose Words declares many more identifiers, including HEADING_7-9 and TOC_7-9.
     */
    public static final int NORMAL = 0;
    public static final int HEADING_1 = 1;
    public static final int HEADING_2 = 2;
    public static final int HEADING_3 = 3;
    public static final int HEADING_4 = 4;
    public static final int HEADING_5 = 5;
    public static final int HEADING_6 = 6;
    public static final int TOC_1 = 19;
    public static final int TOC_2 = 20;
    public static final int TOC_3 = 21;
    public static final int TOC_4 = 22;
    public static final int TOC_5 = 23;
    public static final int TOC_6 = 24;

    private StyleIdentifier() {
    }
}
