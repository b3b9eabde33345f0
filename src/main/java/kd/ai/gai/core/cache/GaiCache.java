/*
 * Wraps one distributed sessionless cache region so that the writer and the readers of a task's
 * result segments share state. counter hands out sequence numbers, buildOpenApiKey turns a task
 * and a number into a key, and put, get and remove store, read and drop the segment text. Every
 * key passes through accountKey, so the same taskId under two accounts never collides.
 */
package kd.ai.gai.core.cache;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;

/**
 * OpenAPI 大模型结果的拉取缓存：没有推送通道时，回调把每段结果以 taskId 与序号为键写入共享缓存，
 * 调用方按序号逐段读取。Entries live in the host's shared (distributed) cache, so any node can
 * serve the pull, and expire after an hour.
 */
public class GaiCache {

    /**
     * Lifetime of an entry, in seconds.
     */
    public static final int TIMEOUT_SECONDS = 3600;

    private static final String REGION = "gai-openapi";
    private static final String COUNTER_PREFIX = "openapi_counter_";
    private static final String OPEN_API_PREFIX = "openapi_llm_";

    /**
     * Created once, when the class loads, and shared by every caller; all entries live in REGION.
     */
    private static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache(REGION, new DistributeCacheHAPolicy(true, true));

    private GaiCache() {
    }

    /**
     * Next sequence number of the task's results: 1 for the first call, then 2, 3 ...
     */
    public static long counter(String taskId) {
        String key = accountKey(COUNTER_PREFIX + taskId);
        // A null reply from incrBy is read as 1, the first sequence number.
        Long value = CACHE.incrBy(key, 1);
        return value == null ? 1L : value;
    }

    /**
     * Key of one result of a task, e.g. "openapi_llm_123_4" for task 123, sequence 4.
     */
    public static String buildOpenApiKey(String taskId, long seqNo) {
        return OPEN_API_PREFIX + taskId + "_" + seqNo;
    }

    public static void put(String key, String value) {
        CACHE.put(accountKey(key), value, TIMEOUT_SECONDS);
    }

    /**
     * The stored value, or null when absent or expired.
     */
    public static String get(String key) {
        Object value = CACHE.get(accountKey(key));
        return value == null ? null : value.toString();
    }

    public static void remove(String key) {
        CACHE.remove(accountKey(key));
    }

    /**
     * Keys are kept apart per account (tenant data centre), like the other shared caches.
     */
    private static String accountKey(String key) {
        RequestContext rc = RequestContext.get();
        // Without a request context the account part is empty, so the key becomes ":" plus the
        // key, e.g. ":openapi_llm_123_4".
        String accountId = rc == null ? "" : rc.getAccountId();
        return accountId + ":" + key;
    }
}
