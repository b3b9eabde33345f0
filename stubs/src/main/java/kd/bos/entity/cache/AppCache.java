// Stand-in for the host platform class kd.bos.entity.cache.AppCache.
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.ExpiringStore;

/**
 * Application caches by region, kept in this process. An entry expires when it has not been
 * read or written for the setting "host.appcache.timeout" seconds (default 3600; 0: never).
 * Values are kept as given; get converts a value of another type through JSON.
 */
public final class AppCache {
    public static final String TIMEOUT_SETTING = "host.appcache.timeout";
    private static final Map<String, IAppCache> REGIONS = new ConcurrentHashMap<>();

    private AppCache() {
    }

    public static IAppCache get(String appId) {
        return REGIONS.computeIfAbsent(appId == null ? "" : appId, k -> new Region());
    }

    private static final class Region implements IAppCache {
        /**
         * Entries live only in this JVM's memory, unlike the host platform's application cache,
         * which other servers share through a distributed cache.
         */
        private final ExpiringStore<Object> store =
                new ExpiringStore<>(Long.getLong(TIMEOUT_SETTING, 3600L) * 1000L, true, 0);

        @Override
        public <T> T get(String key, Class<T> type) {
            Object v = store.get(key);
            if (v == null || type == null || type.isInstance(v)) {
                @SuppressWarnings("unchecked")
                T t = (T) v;
                return t;
            }
            if (type == String.class) {
                return type.cast(JSON.toJSONString(v));
            }
            String json = v instanceof String ? (String) v : JSON.toJSONString(v);
            return JSON.parseObject(json, type);
        }

        @Override
        public void put(String key, Object value) {
            if (value == null) {
                store.remove(key);
            } else {
                store.put(key, value);
            }
        }

        @Override
        public void remove(String key) {
            store.remove(key);
        }
    }
}
