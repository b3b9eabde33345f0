// Stand-in for com.aspose.words.FontSettings (commercial library, not served).
package com.aspose.words;

/**
 * Where fonts are looked up when a document is rendered, and how missing ones are replaced. This
 * replacement extracts text and writes .docx without rendering, so these settings change no
 * output; they are kept on the document.
 */
public class FontSettings {

    String fontsFolder;
    boolean recursive;
    private final FontSubstitutionSettings substitutionSettings = new FontSubstitutionSettings();

    public void setFontsFolder(String folder, boolean recursive) {
        this.fontsFolder = folder;
        this.recursive = recursive;
    }

    public FontSubstitutionSettings getSubstitutionSettings() {
        return substitutionSettings;
    }
}
