/*
 * Immutable page-and-text pair; length() lets callers size chunks without a null check on the
 * text.
 */
package kd.ai.gai.core.rag;

import java.io.Serializable;

/**
 * A piece of a file's text as a splitter cuts it, with the page it comes from (1 for files
 * without pages).
 */
public class Sentence implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int page;

    private final String text;

    public Sentence(int page, String text) {
        this.page = page;
        this.text = text;
    }

    public int getPage() {
        return page;
    }

    public String getText() {
        return text;
    }

    /**
     * A null text counts as length 0, so summing lengths never throws.
     */
    public int length() {
        return text == null ? 0 : text.length();
    }

    @Override
    public String toString() {
        return "Sentence{page=" + page + ", text='" + text + "'}";
    }
}
