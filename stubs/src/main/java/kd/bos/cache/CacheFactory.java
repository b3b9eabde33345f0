// Stand-in for the host platform class kd.bos.cache.CacheFactory.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out the host's caches, all kept in this process. The same region (and type) always gives
 * the same cache.
 */
public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();

    private final Map<String, LocalMemoryCache> localCaches = new ConcurrentHashMap<>();
    private final Map<String, DistributeSessionlessCache> sharedCaches = new ConcurrentHashMap<>();
    private final TempFileCache tempFileCache = new TempFileCache();

    protected CacheFactory() {
    }

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    /**
     * The local cache of region and type, made with config on first use (later configs are
     * ignored).
     */
    public LocalMemoryCache $getOrCreateLocalMemoryCache(String region, String type, CacheConfigInfo config) {
        return localCaches.computeIfAbsent(region + "\u0000" + type, k -> new LocalMemoryCache(config));
    }

    /** The shared cache of region (null and "" name the default region). */
    public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
        String name = region == null ? "" : region;
        return sharedCaches.computeIfAbsent(name, DistributeSessionlessCache::new);
    }

    public TempFileCache getTempFileCache() {
        return tempFileCache;
    }
}
