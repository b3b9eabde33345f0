/*
 * Adapts a platform LocalMemoryCache to the FlowCache interface with String keys, casting stored
 * objects back to the caller's value type. A per-instance lock keeps the read-then-write steps of
 * putIfAbsent and remove, and clear, from overlapping each other. Plain put, get and containsKey
 * go straight to the cache without taking the lock.
 */
package kd.ai.gai.core.flow.cache;

import java.util.concurrent.locks.ReentrantLock;

import kd.bos.cache.LocalMemoryCache;

class FlowLocalCache<V> implements FlowCache<String, V> {

    private final LocalMemoryCache cache;

    private final ReentrantLock lock = new ReentrantLock();

    FlowLocalCache(LocalMemoryCache cache) {
        this.cache = cache;
    }

    @Override
    public V putIfAbsent(String key, V value) {
        lock.lock();
        try {
            // Returns the existing value and leaves it in place; a null return means the new value
            // was stored.
            V v = this.get(key);
            if (v != null) {
                return v;
            }
            this.put(key, value);
            return null;
        } finally {
            lock.unlock();
        }

    }

    @Override
    public void put(String key, V value) {
        this.cache.put(key, value);

    }

    @Override
    public V get(String key) {
        Object value = this.cache.get(key);
        if (value != null) {
            // The cast is unchecked, so a value of another type only fails where the caller uses
            // it.
            @SuppressWarnings("unchecked")
            V v = (V) value;
            return v;
        }
        return null;
    }

    @Override
    public V remove(String key) {
        lock.lock();
        try {
            V v = this.get(key);
            if (v == null) {
                return null;
            }
            this.cache.remove(key);
            return v;
        } finally {
            lock.unlock();
        }

    }

    @Override
    public void clear() {
        lock.lock();
        try {
            this.cache.clear();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public boolean containsKey(String key) {
        return this.cache.contains(key);
    }
}
