package kd.ai.gai.core.helper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;

/**
 * 集群内的等待与唤醒：一方按键等待，另一方（可在集群的另一节点上）按同一键释放。
 * 释放标记写在共享缓存中，本节点上的等待者另由本地信号立即唤醒；其它节点上的等待者轮询共享缓存得知。
 */
public final class ClusterWaiter {

    private static final String REGION = "gai-cluster-waiter";

    private static final String RELEASED = "released";

    /**
     * How often a waiter looks at the shared release mark, in milliseconds.
     */
    private static final long POLL_MILLIS = 200L;

    private static final Map<String, CountDownLatch> LOCAL_WAITERS = new ConcurrentHashMap<>();

    private ClusterWaiter() {
    }

    /**
     * Releases every waiter of the key, here and on the other nodes. A later waiter of the key
     * returns at once until the key is reset.
     */
    public static void release(String key) {
        if (StringUtils.isEmpty(key)) {
            return;
        }
        cache().put(key, RELEASED);
        CountDownLatch latch = LOCAL_WAITERS.get(key);
        if (latch != null) {
            latch.countDown();
        }
    }

    /**
     * Forgets an earlier release of the key, before a new wait on it starts.
     */
    public static void reset(String key) {
        if (StringUtils.isNotEmpty(key)) {
            cache().remove(key);
        }
    }

    /**
     * Waits until the key is released or the timeout passes; true when released. The release
     * mark stays until the key is reset, so every waiter of the key sees it. An interrupt ends the
     * wait (false) and keeps the interrupt flag.
     */
    public static boolean await(String key, long timeoutMillis) {
        if (StringUtils.isEmpty(key)) {
            return false;
        }
        CountDownLatch latch = LOCAL_WAITERS.computeIfAbsent(key, k -> new CountDownLatch(1));
        long deadline = System.currentTimeMillis() + Math.max(0L, timeoutMillis);
        try {
            while (true) {
                if (RELEASED.equals(cache().get(key, String.class))) {
                    return true;
                }
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                if (latch.await(Math.min(POLL_MILLIS, left), TimeUnit.MILLISECONDS)) {
                    return true;
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        } finally {
            LOCAL_WAITERS.remove(key, latch);
        }
    }

    private static IAppCache cache() {
        return AppCache.get(REGION);
    }
}
