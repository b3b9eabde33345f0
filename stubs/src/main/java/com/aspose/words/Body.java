// Part of the stand-in for com.aspose.words (commercial library, not served): the main text of a section.
package com.aspose.words;

/**
 * The paragraphs and tables of a section's main text.
 */
final class Body extends CompositeNode {

    Body(Document document) {
        super(document);
    }

    /** The first paragraph of the body, added when there is none. */
    Paragraph firstParagraph() {
        for (Node n : children) {
            if (n instanceof Paragraph) {
                return (Paragraph) n;
            }
        }
        // Aspose's getFirstParagraph gives null for an empty body, whereas this stub appends a
        // paragraph.
        return appendChild(new Paragraph(document));
    }

    @Override
    int nodeType() {
        return T_BODY;
    }
}
