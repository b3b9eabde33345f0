/*
 * Defines the cache operations a flow uses while it runs: string values, hash fields, lists,
 * counters and removal. createInstance is the only factory shown, and it returns a
 * PersistentCacheProxy that wraps the given distributed cache, so every caller gets the
 * Redis-plus-database behaviour.
 */
package kd.ai.gai.core.flow.var.round.proxy;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.cache.DistributeSessionlessCache;

/**
 * Flow执行期间的缓存统一入口
 */
public interface CacheProxy {
    /**
     * 创建实例
     */
    static CacheProxy createInstance(DistributeSessionlessCache redisCache) {
        // Each call builds a new proxy with its own DatabasePersistence, while the distributed
        // cache passed in is the same object the caller holds.
        return new PersistentCacheProxy(redisCache);
    }

    /**
     * 设置缓存
     */
    void put(String key, String value, int timeout, TimeUnit timeUnit);

    /**
     * 获取缓存
     */
    String get(String key);

    /**
     * key是否存在
     */
    boolean contains(String key);

    /**
     * 执行自增
     *
     * @param key       键名
     * @param increment 递增量
     * @return 递增后的值，操作失败返回 0
     */
    Long incrBy(String key, int increment);

    /**
     * 设置缓存
     */
    void put(String key, String field, String value, int timeout, TimeUnit timeUnit);

    /**
     * 获取缓存
     */
    String get(String key, String filed);

    /**
     * 获取全部缓存
     */
    Map<String, String> getAll(String key);

    /**
     * 添加缓存
     */
    void addList(String key, String[] val, int timeout, TimeUnit timeUnit);

    /**
     * 获取缓存
     */
    String[] getList(String key);

    /**
     * 获取缓存
     */
    int getListLength(String key);

    /**
     * 移除缓存
     */
    void removeListObjects(String key, int start, int count);

    /**
     * 移除缓存
     */
    void remove(String key);

    /**
     * 移除缓存类型
     */
    void removeType(String key);
}
