// Part of the stand-in for com.aspose.words (commercial library, not served): a field in a paragraph.
package com.aspose.words;

import java.util.ArrayList;
import java.util.List;

/**
 * A field inserted by DocumentBuilder.insertField: its code (e.g. "PAGE", "TOC \o "1-6" …") and,
 * for a table of contents after Document.updateFields, its entries.
 */
final class FieldNode extends Node {

    final String code;
    String result;
    /** TOC entries: level (1-9) and text. */
    final List<Object[]> tocEntries = new ArrayList<>();

    FieldNode(Document document, String code, String result) {
        super(document);
        this.code = code == null ? "" : code.trim();
        this.result = result == null ? "" : result;
    }

    boolean isToc() {
        return code.toUpperCase().startsWith("TOC");
    }

    boolean isPage() {
        return code.equalsIgnoreCase("PAGE") || code.toUpperCase().startsWith("PAGE ");
    }

    @Override
    int nodeType() {
        return T_FIELD;
    }

    @Override
    String text() {
        return result;
    }
}
