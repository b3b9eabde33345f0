// Stand-in for the host platform class kd.bos.gptas.common.llm.marker.processor.MarkerProcessor:
// splits streamed model output into plain text and marker contents. Text that may be the start of
// a marker at the end of a chunk is held back until the next chunk (or lastProcess) decides.
package kd.bos.gptas.common.llm.marker.processor;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import kd.bos.gptas.api.llm.Marker;
import kd.bos.gptas.api.llm.MarkerContent;

public class MarkerProcessor implements Serializable {
    private static final long serialVersionUID = 1L;

    private final List<Marker> markers;
    /** Text received but not yet given out. */
    private final StringBuilder pending = new StringBuilder();
    /** The marker whose start was read and whose end was not yet; null outside markers. */
    private Marker open;

    public MarkerProcessor(List<Marker> markers) {
        this.markers = new ArrayList<>(markers);
    }

    /** The pieces this chunk completes, in order. */
    public synchronized Queue<MarkerContent> process(String chunk) {
        if (chunk != null) {
            pending.append(chunk);
        }
        Queue<MarkerContent> out = new ArrayDeque<>();
        while (pending.length() > 0) {
            if (open == null) {
                if (!readPlain(out)) {
                    break;
                }
            } else if (!readMarker(out)) {
                break;
            }
        }
        return out;
    }

    /** Gives out what is held back: a partial start as text, an unclosed marker as ended. */
    public synchronized Queue<MarkerContent> lastProcess() {
        Queue<MarkerContent> out = new ArrayDeque<>();
        if (open != null) {
            out.add(new MarkerContent(open, pending.toString(), true));
            open = null;
        } else if (pending.length() > 0) {
            out.add(new MarkerContent(null, pending.toString(), false));
        }
        pending.setLength(0);
        return out;
    }

    /** Outside a marker: gives out text up to the next start; false when it must wait for more. */
    private boolean readPlain(Queue<MarkerContent> out) {
        String text = pending.toString();
        int best = -1;
        Marker found = null;
        for (Marker m : markers) {
            int i = text.indexOf(m.getStart());
            if (i >= 0 && (best < 0 || i < best)) {
                best = i;
                found = m;
            }
        }
        if (found != null) {
            if (best > 0) {
                out.add(new MarkerContent(null, text.substring(0, best), false));
            }
            pending.delete(0, best + found.getStart().length());
            open = found;
            if (found.isKeepTags()) {
                out.add(new MarkerContent(found, found.getStart(), false));
            }
            return true;
        }
        int keep = partialStartLength(text);
        if (text.length() > keep) {
            out.add(new MarkerContent(null, text.substring(0, text.length() - keep), false));
            pending.delete(0, text.length() - keep);
        }
        return false;
    }

    /** Inside a marker: gives out its content, flagged end when the end text is read. */
    private boolean readMarker(Queue<MarkerContent> out) {
        String text = pending.toString();
        int i = text.indexOf(open.getEnd());
        if (i >= 0) {
            String content = text.substring(0, i) + (open.isKeepTags() ? open.getEnd() : "");
            out.add(new MarkerContent(open, content, true));
            pending.delete(0, i + open.getEnd().length());
            open = null;
            return true;
        }
        int keep = partialLength(text, open.getEnd());
        if (text.length() > keep) {
            out.add(new MarkerContent(open, text.substring(0, text.length() - keep), false));
            pending.delete(0, text.length() - keep);
        }
        return false;
    }

    private int partialStartLength(String text) {
        int keep = 0;
        for (Marker m : markers) {
            keep = Math.max(keep, partialLength(text, m.getStart()));
        }
        return keep;
    }

    /** The length of the longest end of text that is a proper beginning of tag. */
    private static int partialLength(String text, String tag) {
        for (int n = Math.min(text.length(), tag.length() - 1); n > 0; n--) {
            if (text.endsWith(tag.substring(0, n))) {
                return n;
            }
        }
        return 0;
    }
}
