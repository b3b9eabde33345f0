// Stand-in for the host platform class kd.bos.cache.DistributeSessionlessCache.
package kd.bos.cache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The shared key-value cache of a region, kept in this process. Like a key-value server, a key
 * holds a string, a hash (field to string) or a list of strings; each key has its own expiry,
 * set by the write that gives it one. Every instance of the same region sees the same data.
 */
public class DistributeSessionlessCache {
    private final String region;
    private final ExpiringStore<Object> store = new ExpiringStore<>(0, false, 0);

    DistributeSessionlessCache(String region) {
        this.region = region;
    }

    public String getRegion() {
        return region;
    }

    /** Sets a string value living timeoutSeconds. */
    public void put(String key, String value, int timeoutSeconds) {
        put(key, value, timeoutSeconds, TimeUnit.SECONDS);
    }

    public void put(String key, String value, int timeout, TimeUnit unit) {
        store.put(key, value, unit.toMillis(timeout));
    }

    /** Sets the fields of the hash under key (other fields stay) and restarts its expiry. */
    public void put(String key, Map<String, String> values, int timeout, TimeUnit unit) {
        store.compute(key, cur -> {
            Map<String, String> hash = copyHash(cur);
            hash.putAll(values);
            return hash;
        }, unit.toMillis(timeout));
    }

    /** Sets one field of the hash under key and restarts its expiry. */
    public void put(String key, String field, String value, int timeout, TimeUnit unit) {
        store.compute(key, cur -> {
            Map<String, String> hash = copyHash(cur);
            hash.put(field, value);
            return hash;
        }, unit.toMillis(timeout));
    }

    /** The string under key; null when absent, expired or not a string. */
    public String get(String key) {
        Object v = store.get(key);
        return v instanceof String ? (String) v : null;
    }

    /** One field of the hash under key; null when absent. */
    public String get(String key, String field) {
        Object v = store.get(key);
        Object value = v instanceof Map ? ((Map<?, ?>) v).get(field) : null;
        return value == null ? null : value.toString();
    }

    /** A copy of the hash under key; empty when absent. */
    public Map<String, String> getAll(String key) {
        return copyHash(store.get(key));
    }

    public boolean contains(String key) {
        return store.contains(key);
    }

    /** Adds delta to the number under key (0 when absent) and answers the new value; the expiry is kept. */
    public Long incrBy(String key, int delta) {
        Object next = store.compute(key, cur -> {
            long base = 0;
            if (cur != null) {
                try {
                    base = Long.parseLong(cur.toString().trim());
                } catch (NumberFormatException e) {
                    throw new IllegalStateException("value under " + key + " is not a number");
                }
            }
            return String.valueOf(base + delta);
        }, null);
        return Long.valueOf(next.toString());
    }

    /** Appends values to the list under key and restarts its expiry. */
    public void addList(String key, String[] values, int timeout, TimeUnit unit) {
        store.compute(key, cur -> {
            List<String> list = copyList(cur);
            list.addAll(Arrays.asList(values));
            return list;
        }, unit.toMillis(timeout));
    }

    /** The list under key, oldest first; empty when absent. */
    public String[] getList(String key) {
        return copyList(store.get(key)).toArray(new String[0]);
    }

    public int getListLength(String key) {
        return copyList(store.get(key)).size();
    }

    /** Removes count items of the list under key from index start on. */
    public void removeListObjects(String key, int start, int count) {
        store.compute(key, cur -> {
            if (cur == null) {
                return null;
            }
            List<String> list = copyList(cur);
            int from = Math.max(0, Math.min(start, list.size()));
            int to = Math.max(from, Math.min(list.size(), from + count));
            list.subList(from, to).clear();
            return list;
        }, null);
    }

    /** Removes the key, whatever it holds. */
    public void remove(String key) {
        store.remove(key);
    }

    /** Removes the key with all it holds (a hash with all its fields, a whole list). */
    public void removeType(String key) {
        store.remove(key);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> copyHash(Object cur) {
        return cur instanceof Map ? new LinkedHashMap<>((Map<String, String>) cur) : new LinkedHashMap<>();
    }

    @SuppressWarnings("unchecked")
    private static List<String> copyList(Object cur) {
        return cur instanceof List ? new ArrayList<>((List<String>) cur) : new ArrayList<>(Collections.emptyList());
    }
}
