// Stand-in for com.aspose.words.IWarningCallback (commercial library, not served).
package com.aspose.words;

/**
 * Receives the warnings of a document.
 */
public interface IWarningCallback {

    void warning(WarningInfo info);
}
