/*
 * Singleton entry point for gai caches: string values live in a per-tenant app cache under keys
 * scoped to the current global session, and getMessageCache returns a local in-memory cache per
 * account. Every call reads RequestContext, so these methods need a current request context.
 */
package kd.ai.gai.core.util;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;

public class GaiCacheManager {

    private GaiCacheManager() {
    }

    public static GaiCacheManager get() {
        // Holder is initialized on the first call, and JVM class initialization creates the
        // instance once even under concurrent calls.
        return GaiCacheManager.Holder.instance;
    }

    public static LocalMemoryCache getMessageCache() {
        // The cache is located by account id as region and "gai" as type, with time-to-live expiry
        // after a timeout of 180.
        return get().getLocalMemoryCache(RequestContext.get().getAccountId(), "gai", true, 180, 200);
    }

    public String get(String key) {
        IAppCache cache = this.getAppCache();
        // Keys are prefixed with the global session id, so key "k" in session "s1" is stored as
        // "s1.k" and different sessions never collide.
        return cache.get(this.addSessionKeyPrefix(key), String.class);
    }

    public void put(String key, String value) {
        IAppCache cache = this.getAppCache();
        cache.put(this.addSessionKeyPrefix(key), value);
    }

    public void remove(String key) {
        IAppCache cache = this.getAppCache();
        cache.remove(this.addSessionKeyPrefix(key));
    }

    private String addSessionKeyPrefix(String key) {
        return RequestContext.get().getGlobalSessionId() + "." + key;
    }

    public IAppCache getAppCache() {
        // The app cache name embeds the tenant id, keeping tenants' entries apart.
        return AppCache.get(String.format("ai-gai.%s", RequestContext.get().getTenantId()));
    }

    public LocalMemoryCache getLocalMemoryCache(String region, String type, boolean timeToLive, int timeout, int maxMemSize) {
        CacheConfigInfo info = new CacheConfigInfo();
        info.setTimeToLive(timeToLive);
        info.setTimeout(timeout);
        // Only timeToLive and timeout go into the config; region and type identify which local
        // cache is returned or created.
        return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(region, type, info);
    }

    private static class Holder {
        private static GaiCacheManager instance = new GaiCacheManager();
        private static LocalMemoryCache localMemoryCache = new GaiCacheManager().getLocalMemoryCache(RequestContext.get().getAccountId(), "gai", true, 180, 200);
    }

}
