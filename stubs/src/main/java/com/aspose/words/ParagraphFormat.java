// Stand-in for com.aspose.words.ParagraphFormat (commercial library, not served): replacement over Apache POI XWPF.
package com.aspose.words;

/**
 * Paragraph formatting of a paragraph or of a style. Lengths are in points. An attribute never
 * set is inherited from the style.
 */
public class ParagraphFormat {

    private final Document document;
    String styleName = "Normal";
    Integer alignment;
    Double leftIndent;
    Double rightIndent;
    Double lineSpacing;
    Integer lineSpacingRule;
    Integer outlineLevel;
    ListDef list;
    int listLevel;

    ParagraphFormat(Document document) {
        this.document = document;
    }

    /** Applies a paragraph style by name; a built-in style is added when first used. */
    public void setStyleName(String name) {
        if (document != null && document.getStyles().resolve(name) == null) {
            throw new IllegalArgumentException("style not found: " + name);
        }
        this.styleName = name;
    }

    public void setAlignment(int alignment) {
        this.alignment = alignment;
    }

    public void setLeftIndent(double points) {
        this.leftIndent = points;
    }

    public void setRightIndent(double points) {
        this.rightIndent = points;
    }

    public void setLineSpacing(double points) {
        this.lineSpacing = points;
    }

    public void setLineSpacingRule(int rule) {
        this.lineSpacingRule = rule;
    }

    /** Outline level 0-8 (level 0 is shown as heading level 1 in a table of contents). */
    public void setOutlineLevel(int level) {
        this.outlineLevel = level;
    }

    ParagraphFormat copy() {
        ParagraphFormat p = new ParagraphFormat(document);
        p.styleName = styleName;
        p.alignment = alignment;
        p.leftIndent = leftIndent;
        p.rightIndent = rightIndent;
        p.lineSpacing = lineSpacing;
        p.lineSpacingRule = lineSpacingRule;
        p.outlineLevel = outlineLevel;
        p.list = list;
        p.listLevel = listLevel;
        return p;
    }
}
