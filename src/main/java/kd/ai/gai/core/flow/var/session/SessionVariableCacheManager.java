/*
 * Stores and loads a flow session's variable data as a JSON string in a distributed sessionless
 * cache. The key combines the current request's account id and the session id. put and get both
 * build that key from RequestContext, so a value is only found again under the same account and
 * session. put takes the expiration from the current thread's RoundContext when one is present,
 * otherwise from the 720-hour default.
 */
package kd.ai.gai.core.flow.var.session;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

import kd.ai.gai.core.flow.var.round.RoundCacheManager;
import kd.ai.gai.core.flow.var.round.RoundContext;
import kd.ai.gai.core.flow.var.round.proxy.CacheProxy;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 会话变量缓存管理器
 *
 */
public class SessionVariableCacheManager {
    private static final String CACHE_KEY_SESSION_VARIABLE = "ai:rt:session:variable";

    private static final int cacheExpirationHours = 30 * 24; // 30天

    private static final Log log = LogFactory.getLog(RoundCacheManager.class);

    /**
     * 使用DistributeCache
     */
    private static final CacheProxy remoteCache = CacheProxy.createInstance(
            CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(
                    "realtime-flow-variables", new DistributeCacheHAPolicy(false, false))
    );

    /**
     * Requires RequestContext on the calling thread; for example, account "100" and session "s1"
     * give "100:ai:rt:session:variable:s1".
     */
    private static String generateSessionKey(String sessionId) {
        String accountId = RequestContext.get().getAccountId();
        return accountId + ":" + CACHE_KEY_SESSION_VARIABLE + ":" + sessionId;
    }

    public static void put(String sessionId, SessionVarialbeData data) {
        String sessionKey = generateSessionKey(sessionId);
        Optional<RoundContext> roundContext = RoundContext.getFromCurrentThread();
        // data must be non-null because toJson is called on it; the TTL is always applied in
        // hours.
        remoteCache.put(sessionKey, data.toJson(), roundContext.map(RoundContext::getExpirationHours).orElseGet(() -> cacheExpirationHours), TimeUnit.HOURS);
    }

    public static SessionVarialbeData get(String sessionId) {
        String sessionKey = generateSessionKey(sessionId);
        // The cached string goes straight to fromJson, which returns null when parsing gives no
        // object.
        String data = remoteCache.get(sessionKey);
        return SessionVarialbeData.fromJson(data);
    }
}
