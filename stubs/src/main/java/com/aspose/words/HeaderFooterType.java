// Stand-in for com.aspose.words.HeaderFooterType (commercial library, not served): replacement over Apache POI XWPF.
package com.aspose.words;

/**
 * Kinds of header and footer of a section. Only the primary ones (all pages) are used here.
 */
public final class HeaderFooterType {

    public static final int HEADER_PRIMARY = 1;
    public static final int FOOTER_PRIMARY = 3;

    private HeaderFooterType() {
    }
}
