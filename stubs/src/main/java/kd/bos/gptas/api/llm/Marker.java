// Stand-in for the host platform class kd.bos.gptas.api.llm.Marker: a marker in model output, from
// its start text to its end text (e.g. "[doc_id:" ... "]"); keepTags says whether a marker's content
// includes the start and end texts.
package kd.bos.gptas.api.llm;

import java.io.Serializable;

public class Marker implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String start;
    private final String end;
    private final boolean keepTags;

    public Marker(String start, String end, boolean keepTags) {
        if (start == null || start.isEmpty() || end == null || end.isEmpty()) {
            throw new IllegalArgumentException("A marker needs a start and an end text");
        }
        this.start = start;
        this.end = end;
        this.keepTags = keepTags;
    }

    public String getStart() {
        return start;
    }

    public String getEnd() {
        return end;
    }

    public boolean isKeepTags() {
        return keepTags;
    }
}
