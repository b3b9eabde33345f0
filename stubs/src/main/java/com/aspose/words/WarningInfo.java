// Stand-in for com.aspose.words.WarningInfo (commercial library, not served).
package com.aspose.words;

/**
 * A problem met while loading a document that did not stop it.
 */
public class WarningInfo {

    private final int warningType;
    private final String description;

    WarningInfo(int warningType, String description) {
        this.warningType = warningType;
        this.description = description;
    }

    public int getWarningType() {
        return warningType;
    }

    public String getDescription() {
        return description;
    }
}
