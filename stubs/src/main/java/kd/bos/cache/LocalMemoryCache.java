// Stand-in for the host platform class kd.bos.cache.LocalMemoryCache.
package kd.bos.cache;

/**
 * A cache of objects in this process, with the expiry and size limit of its CacheConfigInfo.
 * Values are kept as they are (not copied).
 */
public class LocalMemoryCache {
    private final ExpiringStore<Object> store;

    LocalMemoryCache(CacheConfigInfo config) {
        CacheConfigInfo c = config == null ? new CacheConfigInfo() : config;
        this.store = new ExpiringStore<>(c.getTimeout() * 1000L, !c.isTimeToLive(), c.getMaxItemSize());
    }

    public void put(String key, Object value) {
        if (value == null) {
            store.remove(key);
        } else {
            store.put(key, value);
        }
    }

    public Object get(String key) {
        return store.get(key);
    }

    public boolean contains(String key) {
        return store.contains(key);
    }

    public void remove(String key) {
        store.remove(key);
    }

    public void clear() {
        store.clear();
    }
}
