/*
 * Holds an execution's values in one insertion-ordered map. Every access locks the instance, so
 * each call sees the whole map in one consistent state.
 */
package kd.ai.gai.flow.flow.core;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The memory of an execution: named values, null allowed. The variables declared on the
 * execution's node are kept here under their names, next to any free properties. Safe for use by
 * several threads.
 */
public class DataArea {

    /**
     * Insertion order means getProperties lists values in the order they were first set. A stored
     * null can be told from a missing name only through hasProperty.
     */
    private final Map<String, Object> values = new LinkedHashMap<>();

    public synchronized Object getProperty(String name) {
        return values.get(name);
    }

    public synchronized void setProperty(String name, Object value) {
        values.put(name, value);
    }

    public synchronized boolean hasProperty(String name) {
        return values.containsKey(name);
    }

    public synchronized Object removeProperty(String name) {
        return values.remove(name);
    }

    /** A copy of all values; changing it does not change the memory. */
    public synchronized Map<String, Object> getProperties() {
        return new LinkedHashMap<>(values);
    }

    /**
     * Replaces rather than merges: existing values are cleared first, and a null map leaves the
     * memory empty.
     */
    public synchronized void setProperties(Map<String, Object> properties) {
        values.clear();
        if (properties != null) {
            values.putAll(properties);
        }
    }
}
