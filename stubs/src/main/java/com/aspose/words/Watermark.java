// Stand-in for com.aspose.words.Watermark (commercial library, not served): replacement over Apache POI XWPF.
package com.aspose.words;

/**
 * The document's watermark: a WordArt text shape behind the text of every page, written into the
 * primary header of each section when the document is saved.
 */
public class Watermark {

    String text;
    TextWatermarkOptions options;

    Watermark() {
    }

    public void setText(String text, TextWatermarkOptions options) {
        if (text == null || text.isEmpty()) {
            throw new IllegalArgumentException("watermark text is empty");
        }
        // Only stores them, while Aspose Words inserts the watermark shape at once.
        this.text = text;
        this.options = options == null ? new TextWatermarkOptions() : options;
    }
}
