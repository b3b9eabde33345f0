// Part of the host stand-in for kd.bos.cache: the in-process map with expiry behind its caches.
package kd.bos.cache;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

/**
 * A map whose entries expire. An entry lives ttl millis from its last write; in idle mode every
 * read also restarts its clock. A ttl of 0 or less means "never". With maxItems above 0 the
 * least recently used entry is dropped when the map grows past it. Thread-safe.
 */
public final class ExpiringStore<V> {
    private static final class Entry<V> {
        V value;
        long ttl;
        long expiresAt;

        Entry(V value, long ttl) {
            this.value = value;
            touch(ttl);
        }

        void touch(long newTtl) {
            ttl = newTtl;
            expiresAt = newTtl > 0 ? System.currentTimeMillis() + newTtl : Long.MAX_VALUE;
        }

        boolean expired(long now) {
            return now >= expiresAt;
        }
    }

    private final long defaultTtl;
    private final boolean idle;
    private final int maxItems;
    private final LinkedHashMap<String, Entry<V>> map;

    public ExpiringStore(long defaultTtlMillis, boolean idle, int maxItems) {
        this.defaultTtl = defaultTtlMillis;
        this.idle = idle;
        this.maxItems = maxItems;
        this.map = new LinkedHashMap<String, Entry<V>>(16, 0.75f, true) {
            private static final long serialVersionUID = 1L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Entry<V>> eldest) {
                return ExpiringStore.this.maxItems > 0 && size() > ExpiringStore.this.maxItems;
            }
        };
    }

    /** Stores value with the store's default lifetime. */
    public synchronized void put(String key, V value) {
        map.put(key, new Entry<>(value, defaultTtl));
    }

    /** Stores value to live ttlMillis (0 or less: never expires). */
    public synchronized void put(String key, V value, long ttlMillis) {
        map.put(key, new Entry<>(value, ttlMillis));
    }

    public synchronized V get(String key) {
        Entry<V> e = live(key);
        if (e == null) {
            return null;
        }
        if (idle) {
            e.touch(e.ttl);
        }
        return e.value;
    }

    public synchronized boolean contains(String key) {
        return live(key) != null;
    }

    public synchronized V remove(String key) {
        Entry<V> e = map.remove(key);
        return e == null || e.expired(System.currentTimeMillis()) ? null : e.value;
    }

    public synchronized void clear() {
        map.clear();
    }

    /**
     * Replaces the value under key by fn(current) (current is null when absent or expired), all
     * under the store's lock. ttlMillis: the new lifetime, or null to keep the entry's own (the
     * default lifetime for a new entry). fn returning null removes the key.
     */
    public synchronized V compute(String key, UnaryOperator<V> fn, Long ttlMillis) {
        Entry<V> e = live(key);
        V next = fn.apply(e == null ? null : e.value);
        if (next == null) {
            map.remove(key);
            return null;
        }
        if (e == null) {
            map.put(key, new Entry<>(next, ttlMillis == null ? defaultTtl : ttlMillis));
        } else {
            e.value = next;
            if (ttlMillis != null) {
                e.touch(ttlMillis);
            }
        }
        return next;
    }

    /** The keys of the live entries. */
    public synchronized List<String> keys() {
        purge();
        return new ArrayList<>(map.keySet());
    }

    private Entry<V> live(String key) {
        Entry<V> e = map.get(key);
        if (e != null && e.expired(System.currentTimeMillis())) {
            map.remove(key);
            return null;
        }
        return e;
    }

    private void purge() {
        long now = System.currentTimeMillis();
        for (Iterator<Entry<V>> it = map.values().iterator(); it.hasNext();) {
            if (it.next().expired(now)) {
                it.remove();
            }
        }
    }
}
