/*
 * Static helpers that hand out caches. Shared AppCache regions use a "gai-" prefix for each chat
 * session, for each truncated user session and for files. Per-key LocalMemoryCache instances are
 * created on first use and kept in a map. Each method that takes a key throws KDBizException on
 * null. The class also builds the key string for source code entries and logs the calling stack
 * while doing so.
 */
package kd.ai.gai.core.engine;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class EngineCache {

    /**
     * Keyed by the account-qualified type string built in getLocalCache; this class never removes
     * entries.
     */
    private static final Map<String, LocalMemoryCache> cacheMap = new ConcurrentHashMap<>();

    private static final int MAX_KEY_LENGTH = 4;

    private EngineCache() {
    }

    /**
     * Generated randomly when the class loads, so each loaded copy of this class creates its local
     * caches under its own region name.
     */
    private static final String region = UUID.randomUUID().toString();

    private static final Log logger = LogFactory.getLog(EngineCache.class);

    /**
     * 返回本应用的内存区域缓存。
     *
     * @return IAppCache
     */
    public static IAppCache getAppCache(String chatSessionId) {
        // A null id throws; an empty id is accepted and yields the key "gai-".
        if (Objects.isNull(chatSessionId)) {
            throw new KDBizException(Errors.getAPPCACHE_KEY_ISNULL());
        }
        return AppCache.get("gai-" + chatSessionId);
    }

    /**
     * 这是获得自己的实例级的缓存，每个key分配一个本地缓存
     */
    public static LocalMemoryCache getLocalCache(String key) {
        if (Objects.isNull(key)) {
            throw new KDBizException(Errors.getAPPCACHE_KEY_ISNULL());
        }
        // Each account and key gets one local cache on first use, which is then reused from cacheMap. It holds
        // up to 40000 items with a timeout of 10 * 60 = 600.
        // The account id is prefixed so that different accounts using the same key get
        // separate cache types.
        String type = CacheKeyUtil.getAcctId() + '.' + key + "_localcache_";
        LocalMemoryCache localMemoryCache = cacheMap.get(type);
        if (localMemoryCache == null) {
            CacheConfigInfo cacheConfigInfo = new CacheConfigInfo();
            cacheConfigInfo.setMaxItemSize(40000);
            cacheConfigInfo.setTimeout(10 * 60);
            localMemoryCache = CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(region, type, cacheConfigInfo);
            cacheMap.put(type, localMemoryCache);
        }
        return localMemoryCache;
    }

    /**
     * The Exception is created only to capture the current stack for the debug line and is never
     * thrown. The returned key is "sourcecode_" plus traceId, so "t1" gives "sourcecode_t1" and
     * null gives "sourcecode_null".
     */
    public static String getSourceCoceKey(String traceId) {
        Exception    e  = new Exception(traceId);
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));

        logger.debug("[debugx] traceId " + traceId + "\n" + Thread.currentThread() + "\n" + sw);
        return "sourcecode_" + traceId;

    }

    /**
     * 对userSessionId做截取，只取前4位作为缓存标识。
     */
    public static IAppCache getAppCache4UserSession(String userSessionId) {
        if (Objects.nonNull(userSessionId)) {
            int length = userSessionId.length();
            // Only the first four characters are kept, so "abcdef" maps to "gai-u-abcd" and every
            // id sharing those characters shares one cache. Shorter ids are used whole.
            if (length > MAX_KEY_LENGTH) {
                userSessionId = userSessionId.substring(0, MAX_KEY_LENGTH);
            }
            return AppCache.get("gai-u-" + userSessionId);
        }
        throw new KDBizException(Errors.getAPPCACHE_KEY_ISNULL());
    }

    /**
     * 文件使用的缓存
     *
     * @return IAppCache
     */
    public static IAppCache getAppCacheForFile() {
        return AppCache.get("gai-file");
    }

}
