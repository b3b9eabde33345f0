// Stand-in for the host platform class kd.bos.entity.cache.CacheKeyUtil.
package kd.bos.entity.cache;

import kd.bos.context.RequestContext;

/**
 * Parts of cache keys taken from the current request.
 */
public final class CacheKeyUtil {

    private CacheKeyUtil() {
    }

    /** The current account id; "" on a thread without a request context. */
    public static String getAcctId() {
        RequestContext rc = RequestContext.get();
        return rc == null || rc.getAccountId() == null ? "" : rc.getAccountId();
    }
}
