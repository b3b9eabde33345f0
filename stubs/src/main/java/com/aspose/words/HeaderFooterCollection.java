// Stand-in for com.aspose.words.HeaderFooterCollection (commercial library, not served): replacement over Apache POI XWPF.
package com.aspose.words;

import java.util.ArrayList;
import java.util.List;

/**
 * The headers and footers of a section, at most one of each kind.
 */
public class HeaderFooterCollection {

    final List<HeaderFooter> items = new ArrayList<>();

    HeaderFooterCollection() {
    }

    /** The header or footer of that kind, or null. */
    public HeaderFooter getByHeaderFooterType(int headerFooterType) {
        for (HeaderFooter hf : items) {
            if (hf.headerFooterType == headerFooterType) {
                return hf;
            }
        }
        return null;
    }

    /** Adds the header or footer, replacing one of the same kind. */
    public void add(HeaderFooter headerFooter) {
        HeaderFooter old = getByHeaderFooterType(headerFooter.headerFooterType);
        if (old != null) {
            items.remove(old);
        }
        items.add(headerFooter);
    }
}
