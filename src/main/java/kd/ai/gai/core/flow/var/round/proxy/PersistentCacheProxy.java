/*
 * Implements CacheProxy on top of a distributed cache and DatabasePersistence. Writes go to both
 * stores; reads try the cache first and, on a miss, load from the database and write the result
 * back. Cache entries always get a 30-minute timeout, while the database keeps the caller's
 * timeout as an absolute expiration time, so the database copy is the one that outlives the cache.
 * contains() also caches the database's answer under a prefixed key, and each write removes that
 * entry once its database write succeeds, so the next check queries again. Failures are mostly
 * caught and logged, and the method then returns null, false, 0 or an empty result.
 */
package kd.ai.gai.core.flow.var.round.proxy;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 持久化缓存代理实现类
 * <p>
 * 采用Cache Aside Pattern设计模式：
 * - put/addList 操作：先写入Redis（HASH/list仅在Redis中已存在时写入），再同步持久化到数据库
 * - get/contains 操作：保证高性能，优先读取Redis。若数据库存在，则回写到Redis
 * <p>
 * 缓存策略：
 * - Redis缓存：30分钟过期
 * - 数据库：保存指定过期时间
 * <p>
 * 数据库表设计：
 * gai_flow_round_data (单据标识)
 * - cache_key (缓存key)
 * - cache_field (缓存field)
 * - cache_type (0:string, 1:hash, 2:list)
 * - cache_value_tag (缓存value)
 * - expiration_time (过期时间)
 * <p>
 * 说明：
 * expiration_time 表示数据最终的过期时间。
 * 定时清理任务负责清理超过expiration_time的数据记录。
 */
class PersistentCacheProxy implements CacheProxy {
    private static final Log log = LogFactory.getLog(PersistentCacheProxy.class);
    /**
     * A fixed cache lifetime applied to every write and write-back, independent of the timeout
     * callers pass.
     */
    private static final int REDIS_TIMEOUT_MINUTES = 30;
    // Redis缓存
    private final DistributeSessionlessCache redisCache;
    // 数据库持久化
    private final DatabasePersistence persistence;

    static {
        //集群分布式锁执行清理任务
        ClusterCleanupTask.init();
    }

    /**
     * Each instance gets its own DatabasePersistence; the static block has already started the
     * cleanup loop by the time this runs.
     */
    public PersistentCacheProxy(DistributeSessionlessCache redisCache) {
        this.redisCache = redisCache;
        this.persistence = new DatabasePersistence();
    }

    @Override
    public void put(String key, String value, int timeout, TimeUnit unit) {
        try {
            // 1. 写入Redis缓存，30分钟后过期
            redisCache.put(key, value, REDIS_TIMEOUT_MINUTES, TimeUnit.MINUTES);
            // 2. 持久化到数据库
            long expirationTime = System.currentTimeMillis() + unit.toMillis(timeout);
            // The expiration is absolute: timeout 2 with unit HOURS gives now + 7,200,000 ms.
            persistence.storeString(key, value, expirationTime);
            // Runs only after the database write succeeds, since an exception jumps to the catch.
            // Clearing the cached contains() answer makes the next contains() query the database
            // again instead of reusing a stored false.
            redisCache.remove("PersistentCacheProxy_Contains_Black_List" + key);
        } catch (Exception e) {
            // A database failure after the cache write is only logged, so the cache can hold the
            // value for up to 30 minutes while the database does not.
            log.error("Failed to put cache for key: " + key, e);
        }
    }

    @Override
    public String get(String key) {
        try {
            // 1. 先从Redis中读取
            String value = (String) redisCache.get(key);
            if (value != null) {
                return value;
            }

            // 2. Redis中不存在，从数据库中读取
            value = persistence.loadString(key);
            if (value == null) {
                return null;
            }

            // 3. 从数据库读取成功后，写回到Redis（使用默认超时时间）
            try {
                // Write-back uses the 30-minute cache timeout, not the time left before the
                // database expiration.
                redisCache.put(key, value, REDIS_TIMEOUT_MINUTES, TimeUnit.MINUTES);
            } catch (Exception e) {
                log.warn("Failed to write back to Redis for key: " + key, e);
                // 不影响返回值
            }
            return value;
        } catch (Exception e) {
            log.error("Failed to get cache for key: " + key, e);
            // Returning null on failure makes an error look the same as a missing key.
            return null;
        }
    }

    @Override
    public boolean contains(String key) {
        try {
            // 1. 先检查Redis中的key
            boolean contains = redisCache.contains(key);
            if (contains) {
                return true;
            }
            // 2. 从Redis中的黑名单中检查key是否存在
            String resultFromBlackList = (String) redisCache.get("PersistentCacheProxy_Contains_Black_List" + key);
            // The stored string is "true" or "false", so a cached answer replies without touching
            // the database for up to a day, or until a write for this key removes it.
            if (resultFromBlackList != null) {
                return Boolean.parseBoolean(resultFromBlackList);
            }
            // 3. Redis中不存在，检查数据库中是否存在
            boolean exists = persistence.exists(key);
            // 4. 将结果写入到Redis中的黑名单，1天后过期
            redisCache.put("PersistentCacheProxy_Contains_Black_List" + key, String.valueOf(exists), 1, TimeUnit.DAYS);
            return exists;
        } catch (Exception e) {
            log.error("Failed to check contains for key: " + key, e);
            return false;
        }
    }


    /**
     * 执行自增
     *
     * @param key       键名
     * @param increment 递增量
     * @return 递增后的值，操作失败返回 0
     */
    @Override
    public Long incrBy(String key, int increment) {
        try {
            // The counter lives only in the cache and is neither persisted nor reloaded from the
            // database. On failure the result is 0 rather than null.
            return redisCache.incrBy(key, increment);
        } catch (Exception e) {
            log.error("Failed to incrBy for key: " + key + ", delta: " + increment, e);
            return 0L;
        }
    }


    @Override
    public void put(String key, String field, String value, int timeout, TimeUnit unit) {
        try {
            // 1. 若Redis中已有该HASH，则写入Redis HASH缓存，30分钟后过期
            if (redisCache.contains(key)) {
                redisCache.put(key, field, value, REDIS_TIMEOUT_MINUTES, TimeUnit.MINUTES);
            }
            // 2. 持久化到数据库
            long expirationTime = System.currentTimeMillis() + unit.toMillis(timeout);
            persistence.storeHash(key, field, value, expirationTime);
            redisCache.remove("PersistentCacheProxy_Contains_Black_List" + key);

        } catch (Exception e) {
            log.error("Failed to put hash cache for key: " + key + ", field: " + field, e);
        }
    }

    @Override
    public String get(String key, String field) {
        try {
            // 1. 先从Redis中读取Hash
            String value = (String) redisCache.get(key, field);
            if (value != null) {
                return value;
            }

            // 2. Redis中不存在，从数据库中读取
            value = persistence.loadHashField(key, field);
            if (value == null) {
                return null;
            }

            // 3. 从数据库读取成功后，写回到Redis
            try {
                // Write-back stores only the one field that was read, with the 30-minute timeout.
                redisCache.put(key, field, value, REDIS_TIMEOUT_MINUTES, TimeUnit.MINUTES);
            } catch (Exception e) {
                log.warn("Failed to write back hash to Redis for key: " + key, e);
            }

            return value;
        } catch (Exception e) {
            log.error("Failed to get hash cache for key: " + key + ", field: " + field, e);
            return null;
        }
    }

    @Override
    public Map<String, String> getAll(String key) {
        try {
            // 1. 先从Redis中读取
            Map<String, String> values = redisCache.getAll(key);
            // An empty map from the cache counts as a miss, so a hash with no fields in the cache
            // is reloaded from the database.
            if (values != null && !values.isEmpty()) {
                return values;
            }
            //2. Redis中不存在，从数据库中读取
            values = persistence.loadHashAll(key);
            if (values == null || values.isEmpty()) {
                return new HashMap<>(0);
            }
            //3. 从数据库读取成功后，写回到Redis
            try {
                // Writes back the whole map read from the database, so the cache then holds every
                // field that was stored at that moment.
                redisCache.put(key, values, REDIS_TIMEOUT_MINUTES, TimeUnit.MINUTES);
            } catch (Exception e) {
                log.warn("Failed to write back hash to Redis for key: " + key, e);
            }

            return values;
        } catch (Exception e) {
            log.error("Failed to get all hash values for key: " + key, e);
        }
        // Reached only after an exception, so a failure and an absent hash both give a new empty
        // map.
        return new HashMap<>(0);
    }

    @Override
    public void addList(String key, String[] val, int timeout, TimeUnit timeUnit) {
        try {
            // 1. 若Redis中已有该list，则写入Redis缓存，30分钟后过期
            if (redisCache.contains(key)) {
                redisCache.addList(key, val, REDIS_TIMEOUT_MINUTES, TimeUnit.MINUTES);
            }

            // 2. 持久化到数据库
            long expirationTime = System.currentTimeMillis() + timeUnit.toMillis(timeout);
            // Both stores append when the Redis list exists. The Redis list and the database list
            // each grow by the same values.
            persistence.storeList(key, val, expirationTime);
            redisCache.remove("PersistentCacheProxy_Contains_Black_List" + key);

        } catch (Exception e) {
            log.error("Failed to add list for key: " + key, e);
        }
    }

    @Override
    public String[] getList(String key) {
        try {
            // 1. 先从Redis中读取
            String[] values = redisCache.getList(key);
            if (values != null && values.length > 0) {
                return values;
            }

            // 2. Redis中不存在，从数据库中读取
            String[] dbValues = persistence.loadList(key);
            if (dbValues == null || dbValues.length <= 0) {
                return new String[0];
            }
            // 3. 从数据库读取的list写回到Redis
            try {
                // The cache returned nothing for this key, so addList here rebuilds the list from
                // the full database array.
                redisCache.addList(key, dbValues, REDIS_TIMEOUT_MINUTES, TimeUnit.MINUTES);
            } catch (Exception e) {
                log.warn("Failed to write back list to Redis for key: " + key, e);
            }

            return dbValues;

        } catch (Exception e) {
            log.error("Failed to get list for key: " + key, e);
        }
        return new String[0];
    }

    @Override
    public int getListLength(String key) {
        try {
            // 1. 先从Redis中读取
            int length = redisCache.getListLength(key);
            // A length of 0 from the cache is treated as absent. The fallback counts the database
            // entries but does not write them back to the cache.
            if (length > 0) {
                return length;
            }

            // 2. Redis中不存在，从数据库中读取
            String[] dbValues = persistence.loadList(key);
            int length2 = dbValues == null ? 0 : dbValues.length;
            if (length2 <= 0) {
                return 0;
            }

            return length2;

        } catch (Exception e) {
            log.error("Failed to get list length for key: " + key, e);
            return 0;
        }
    }

    @Override
    public void remove(String key) {
        // The cache failure is caught separately so that the database delete still runs;
        // persistence.remove logs its own failures.
        try {
            //1. 删除Redis中的缓存
            redisCache.remove(key);
        } catch (Exception e) {
            log.warn("Failed to remove from Redis for key: " + key, e);
        }
        //2. 删除数据库中的缓存
        persistence.remove(key);
    }

    @Override
    public void removeType(String key) {
        // Same order as remove, but the key is cleared from the cache with removeType. The
        // database side is the same delete of every record under the key.
        try {
            //1. 删除Redis中的所有类型缓存
            redisCache.removeType(key);
        } catch (Exception e) {
            log.warn("Failed to remove type from Redis for key: " + key, e);
        }
        //2. 删除数据库中的缓存
        persistence.remove(key);
    }

    @Override
    public void removeListObjects(String key, int start, int count) {
        try {
            // 仅从Redis中删除list中的数据，数据库不做处理
            redisCache.removeListObjects(key, start, count);
        } catch (Exception e) {
            log.error("Failed to remove list objects for key: " + key, e);
        }
    }
}
