// Part of the host stand-in: what the host's stand-ins saw while a scenario ran (messages pushed
// to the user, requests the model stand-in answered), in order, for the runner and the tests.
package kd.bos.runner;

import java.util.ArrayList;
import java.util.List;

public final class HostRecord {
    public static final class Entry {
        public final String kind;
        public final Object item;

        Entry(String kind, Object item) {
            this.kind = kind;
            this.item = item;
        }
    }

    private static final List<Entry> ENTRIES = new ArrayList<>();

    private HostRecord() {
    }

    public static synchronized void record(String kind, Object item) {
        ENTRIES.add(new Entry(kind, item));
    }

    public static synchronized List<Object> list(String kind) {
        List<Object> out = new ArrayList<>();
        for (Entry e : ENTRIES) {
            if (e.kind.equals(kind)) {
                out.add(e.item);
            }
        }
        return out;
    }

    public static synchronized List<Entry> all() {
        return new ArrayList<>(ENTRIES);
    }

    public static synchronized void clear() {
        ENTRIES.clear();
    }
}
