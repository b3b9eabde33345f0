// Stand-in for com.aspose.words.HeaderFooter (commercial library, not served): replacement over Apache POI XWPF.
package com.aspose.words;

/**
 * A header or footer of a section: paragraphs shown on every page of the given kind.
 */
public class HeaderFooter extends CompositeNode {

    final int headerFooterType;

    public HeaderFooter(Document document, int headerFooterType) {
        super(document);
        // Only the primary kinds are accepted; Aspose.Words also takes first-page and even-page
        // kinds.
        if (headerFooterType != HeaderFooterType.HEADER_PRIMARY && headerFooterType != HeaderFooterType.FOOTER_PRIMARY) {
            throw new IllegalArgumentException("unsupported header/footer type: " + headerFooterType);
        }
        this.headerFooterType = headerFooterType;
    }

    boolean isHeader() {
        return headerFooterType == HeaderFooterType.HEADER_PRIMARY;
    }

    @Override
    int nodeType() {
        return T_HEADER_FOOTER;
    }
}
