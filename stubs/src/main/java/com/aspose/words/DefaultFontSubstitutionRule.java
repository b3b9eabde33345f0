// Stand-in for com.aspose.words.DefaultFontSubstitutionRule (commercial library, not served).
package com.aspose.words;

/**
 * The font used for rendering when a font is missing. This replacement renders nothing (it reads
 * text and writes .docx), so the setting is only kept.
 */
public class DefaultFontSubstitutionRule {

    String defaultFontName = "Times New Roman";

    DefaultFontSubstitutionRule() {
    }

    public void setDefaultFontName(String name) {
        this.defaultFontName = name;
    }
}
