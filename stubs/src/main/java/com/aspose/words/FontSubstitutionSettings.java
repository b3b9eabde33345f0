// Stand-in for com.aspose.words.FontSubstitutionSettings (commercial library, not served).
package com.aspose.words;

/**
 * Font substitution rules used when rendering.
 */
public class FontSubstitutionSettings {

    private final DefaultFontSubstitutionRule defaultFontSubstitution = new DefaultFontSubstitutionRule();
    private final FontConfigSubstitutionRule fontConfigSubstitution = new FontConfigSubstitutionRule();

    FontSubstitutionSettings() {
    }

    public DefaultFontSubstitutionRule getDefaultFontSubstitution() {
        return defaultFontSubstitution;
    }

    public FontConfigSubstitutionRule getFontConfigSubstitution() {
        return fontConfigSubstitution;
    }
}
