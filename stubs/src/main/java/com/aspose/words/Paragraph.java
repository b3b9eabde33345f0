// Stand-in for com.aspose.words.Paragraph (commercial library, not served): replacement over Apache POI XWPF.
package com.aspose.words;

/**
 * A paragraph: runs, inline shapes, fields and breaks, with its paragraph formatting.
 */
public class Paragraph extends CompositeNode {

    final ParagraphFormat format;

    public Paragraph(Document document) {
        super(document);
        this.format = new ParagraphFormat(document);
    }

    public ParagraphFormat getParagraphFormat() {
        return format;
    }

    /** The runs directly in this paragraph. */
    public RunCollection getRuns() {
        RunCollection runs = new RunCollection();
        for (Node n : children) {
            if (n instanceof Run) {
                runs.items.add((Run) n);
            }
        }
        return runs;
    }

    @Override
    int nodeType() {
        return NodeType.PARAGRAPH;
    }

    @Override
    String text() {
        return super.text() + "\r";
    }
}
