// Stand-in for com.aspose.words.FontConfigSubstitutionRule (commercial library, not served).
package com.aspose.words;

/**
 * Whether the system's fontconfig is asked for substitutes when rendering. Kept only: this
 * replacement renders nothing.
 */
public class FontConfigSubstitutionRule {

    boolean enabled;

    FontConfigSubstitutionRule() {
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
