/*
 * A stateless singleton facade: put, get and remove each fetch GaiCacheManager.get() afresh and
 * forward the call unchanged.
 */
package kd.ai.gai.core.cache;

import kd.ai.gai.core.util.GaiCacheManager;

/**
 * 当前登录会话的缓存（如流程调试结果）：按租户的应用缓存存放，键加上当前会话（globalSessionId）前缀，
 * 同一会话的其它请求可读到。It is the session cache of GaiCacheManager under the name its callers
 * use; every call hands on to it.
 */
public class SessionCache {

    private static final SessionCache INSTANCE = new SessionCache();

    private SessionCache() {
    }

    /**
     * Always returns the same instance, because the constructor is private.
     */
    public static SessionCache get() {
        return INSTANCE;
    }

    public void put(String key, String value) {
        GaiCacheManager.get().put(key, value);
    }

    /**
     * The stored value, or null when absent.
     */
    public String get(String key) {
        return GaiCacheManager.get().get(key);
    }

    public void remove(String key) {
        GaiCacheManager.get().remove(key);
    }
}
