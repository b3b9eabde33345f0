/*
 * Keeps at most maxSize key-value pairs in an access-ordered LinkedHashMap and drops the least
 * recently used pair when a put pushes the count over the limit. Every call that touches the map
 * goes through a synchronized method on the cache instance.
 */
package kd.ai.gai.flow.data;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A small in-process LRU cache: once it holds {@code maxSize} entries, putting a new key drops the
 * least recently used one. All methods are synchronized, so one instance can be shared by threads.
 */
public class LocalCache<K, V> {

    private final int maxSize;
    private final LinkedHashMap<K, V> entries;

    public LocalCache(int maxSize) {
        if (maxSize <= 0) {
            throw new IllegalArgumentException("maxSize must be positive: " + maxSize);
        }
        this.maxSize = maxSize;
        // The third argument, true, orders entries by access instead of insertion, so get and put
        // both move a key to the end and the eldest entry is the least recently used one.
        this.entries = new LinkedHashMap<K, V>(16, 0.75f, true) {
            private static final long serialVersionUID = 1L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                // LinkedHashMap asks this after each new insertion. With maxSize 2, putting a
                // third new key makes size 3 and removes the eldest, which leaves 2. Replacing the
                // value of an existing key does not grow the map, so nothing is evicted.
                return size() > LocalCache.this.maxSize;
            }
        };
    }

    /**
     * A hit also moves the key to most recently used, so even this read changes the map and needs
     * the same lock as put.
     */
    public synchronized V get(K key) {
        return entries.get(key);
    }

    public synchronized void put(K key, V value) {
        entries.put(key, value);
    }

    public synchronized V remove(K key) {
        return entries.remove(key);
    }

    public synchronized boolean containsKey(K key) {
        return entries.containsKey(key);
    }

    public synchronized int size() {
        return entries.size();
    }

    public synchronized void clear() {
        entries.clear();
    }

    /**
     * Needs no lock because maxSize is final and set before the constructor returns.
     */
    public int getMaxSize() {
        return maxSize;
    }
}
