// Stand-in for com.aspose.words.ListFormat (commercial library, not served): replacement over Apache POI XWPF.
package com.aspose.words;

/**
 * List formatting of the builder's current paragraph. Paragraphs the builder starts after a list
 * item stay in the list until removeNumbers is called on them.
 */
public class ListFormat {

    private final DocumentBuilder builder;

    ListFormat(DocumentBuilder builder) {
        this.builder = builder;
    }

    /** Starts a new bullet list at the current paragraph, level 0. */
    public void applyBulletDefault() {
        apply(false);
    }

    /** Starts a new numbered list (1., a., i., …) at the current paragraph, level 0. */
    public void applyNumberDefault() {
        apply(true);
    }

    public void setListLevelNumber(int level) {
        if (level < 0 || level > 8) {
            throw new IllegalArgumentException("list level must be 0-8: " + level);
        }
        builder.getParagraphFormat().listLevel = level;
    }

    public boolean isListItem() {
        return builder.getParagraphFormat().list != null;
    }

    public void removeNumbers() {
        ParagraphFormat pf = builder.getParagraphFormat();
        pf.list = null;
        pf.listLevel = 0;
    }

    private void apply(boolean numbered) {
        ParagraphFormat pf = builder.getParagraphFormat();
        pf.list = builder.getDocument().newList(numbered);
        pf.listLevel = 0;
    }
}
