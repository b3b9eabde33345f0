// Stand-in for com.aspose.words.Section (commercial library, not served): replacement over Apache POI XWPF.
package com.aspose.words;

/**
 * A section: its main text and its headers and footers.
 */
public class Section extends Node {

    final Body body;
    final HeaderFooterCollection headersFooters = new HeaderFooterCollection();

    Section(Document document) {
        super(document);
        this.body = new Body(document);
    }

    public HeaderFooterCollection getHeadersFooters() {
        return headersFooters;
    }

    @Override
    int nodeType() {
        return T_SECTION;
    }

    @Override
    String text() {
        return body.text();
    }
}
