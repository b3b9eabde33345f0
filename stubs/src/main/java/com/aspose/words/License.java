// Stand-in for com.aspose.words.License (commercial library, not served): no licence can be applied.
package com.aspose.words;

import java.io.InputStream;

/**
 * Licence of the commercial library. This replacement carries no licence check that could pass:
 * every licence is refused, whatever the stream holds.
 */
public class License {

    public void setLicense(InputStream stream) throws Exception {
        // Always throws; Aspose.Words applies a valid licence instead.
        throw new IllegalStateException("licence refused: this replacement of the document library accepts no licence");
    }
}
