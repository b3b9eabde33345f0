// Stand-in for the host platform class kd.bos.gptas.api.llm.MarkerContent: a piece of model output.
// Plain text has no marker. Text inside a marker carries it; a marker spread over several pieces
// sends its content in order, and the piece that closes it is flagged end.
package kd.bos.gptas.api.llm;

import java.io.Serializable;

public class MarkerContent implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Marker marker;
    private final String content;
    private final boolean end;

    public MarkerContent(Marker marker, String content, boolean end) {
        this.marker = marker;
        this.content = content;
        this.end = end;
    }

    public Marker getMarker() {
        return marker;
    }

    public String getContent() {
        return content;
    }

    public boolean isEnd() {
        return end;
    }

    @Override
    public String toString() {
        return marker == null ? content : "[" + content + (end ? "|end]" : "]");
    }
}
