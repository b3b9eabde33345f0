/*
 * Stores cache entries as records of the gai_flow_round_data entity and reads them back through
 * the platform's data services. STRING and LIST entries are looked up by cache_key alone, and HASH
 * entries by cache_key plus cache_field. LIST values are held as child rows, and each store call
 * appends to them. Every write loads or creates the record, sets the value and an absolute
 * expiration time, then saves it, while reads use the cached load helpers. Store and load failures
 * are logged and rethrown as RuntimeException, except in loadExpirationTime and remove, which only
 * log them.
 */
package kd.ai.gai.core.flow.var.round.proxy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.collections4.MapUtils;

/**
 * 数据库持久化操作：
 * 任意类型写入字段 cache_key 和 过期时间 expiration_time
 * 当value为字符串时，使用 cache_value_tag 存储, 当value为LIST时，使用子实体 entryentity_list 存储
 */
class DatabasePersistence {
    private static final Log log = LogFactory.getLog(DatabasePersistence.class);
    /**
     * 轮次实体标识
     */
    static final String ENTITY_NAME = "gai_flow_round_data";
    /**
     * 轮次实体字段-编号
     */
    private static final String FIELD_BILL_NO = "billno";
    /**
     * 轮次实体字段-单据状态
     */
    private static final String FIELD_BILL_STATUS = "billstatus";
    /**
     * 轮次实体字段-缓存类型
     */
    private static final String FIELD_CACHE_TYPE = "cache_type";
    /**
     * 轮次实体字段-缓存键名
     */
    private static final String FIELD_CACHE_KEY = "cache_key";
    /**
     * 轮次实体字段-缓存字段名
     */
    private static final String FIELD_CACHE_FIELD = "cache_field";
    /**
     * 轮次实体字段-缓存值
     */
    private static final String FIELD_CACHE_VALUE = "cache_value_tag";
    /**
     * 轮次实体字段-过期时间
     */
    static final String FIELD_EXPIRATION_TIME = "expiration_time";
    /**
     * 轮次实体子实体标识
     */
    private static final String LIST_ENTITY_NAME = "entryentity_list";
    /**
     * 轮次子实体字段-序号
     */
    private static final String LIST_FIELD_INDEX = "list_index";
    /**
     * 轮次子实体字段-值
     */
    private static final String LIST_FIELD_VALUE = "list_value_tag";

    /**
     * 缓存类型
     */
    public enum CacheType {
        /**
         * The code is what gets written to cache_type, and each store method sets it only when it
         * creates a new record.
         */
        STRING(0, "STRING"),
        HASH(1, "HASH"),
        LIST(2, "LIST");

        private final int code;
        private final String typeName;

        CacheType(int code, String typeName) {
            this.code = code;
            this.typeName = typeName;
        }

        public int getCode() {
            return code;
        }

        public String getTypeName() {
            return typeName;
        }
    }

    /**
     * 存储STRING类型缓存到数据库
     */
    public void storeString(String key, String value, long expirationTime) {
        try {
            log.debug("Persisted STRING cache key: " + key);
            // 查找是否已存在
            QFilter qFilter = new QFilter(FIELD_CACHE_KEY, "=", key);
            // The lookup uses cache_key only, so an existing record under this key is updated in
            // place and keeps its stored cache_type, since the type is set only on creation.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(ENTITY_NAME, qFilter.toArray());
            boolean isNew = dynamicObject == null;
            if (isNew) {
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(ENTITY_NAME);
                dynamicObject = new DynamicObject(dataEntityType);
                // A new record gets a generated id as its bill number and status 'A'. STRING
                // entries have no field, so cache_field is set to an empty string.
                dynamicObject.set(FIELD_BILL_NO, ID.genLongId());
                dynamicObject.set(FIELD_BILL_STATUS, 'A');
                dynamicObject.set(FIELD_CACHE_TYPE, CacheType.STRING.getCode());
                dynamicObject.set(FIELD_CACHE_KEY, key);
                dynamicObject.set(FIELD_CACHE_FIELD, "");//确保非空
            }

            dynamicObject.set(FIELD_CACHE_VALUE, value);
            // expirationTime is epoch milliseconds computed by the caller, for example now +
            // 3,600,000 for a one-hour timeout, and it is replaced on every store.
            dynamicObject.set(FIELD_EXPIRATION_TIME, new Date(expirationTime));
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        } catch (Exception e) {
            log.error("Failed to persist STRING cache key: " + key, e);
            // Rethrown so the caller sees the failure; PersistentCacheProxy catches it and logs
            // it.
            throw new RuntimeException("Failed to persist STRING cache key: " + key, e);
        }
    }

    /**
     * 从数据库加载STRING类型缓存
     */
    public String loadString(String key) {
        try {
            QFilter qFilter = new QFilter(FIELD_CACHE_KEY, "=", key);
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(ENTITY_NAME, qFilter.toArray());
            // A missing record yields null, which PersistentCacheProxy.get treats as a miss and
            // does not write back to Redis.
            if (dynamicObject == null) {
                return null;
            }
            return dynamicObject.getString(FIELD_CACHE_VALUE);
        } catch (Exception e) {
            log.error("Failed to load STRING from database for key: " + key, e);
            throw new RuntimeException("Failed to load STRING from database for key: " + key, e);
        }
    }

    /**
     * 存储HASH类型缓存到数据库
     */
    public void storeHash(String key, String field, String value, long expirationTime) {
        try {
            log.debug("Persisted HASH cache key: {}, field: {}", key, field);
            // 查找是否已存在
            QFilter qFilter = new QFilter(FIELD_CACHE_KEY, "=", key)
                    .and(new QFilter(FIELD_CACHE_FIELD, "=", field));
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(ENTITY_NAME, qFilter.toArray());
            boolean isNew = dynamicObject == null;
            if (isNew) {
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(ENTITY_NAME);
                dynamicObject = new DynamicObject(dataEntityType);
                dynamicObject.set(FIELD_BILL_NO, ID.genLongId());
                dynamicObject.set(FIELD_BILL_STATUS, 'A');
                dynamicObject.set(FIELD_CACHE_TYPE, CacheType.HASH.getCode());
                dynamicObject.set(FIELD_CACHE_KEY, key);
                // Unlike STRING and LIST records, cache_field here holds the real field name.
                dynamicObject.set(FIELD_CACHE_FIELD, field);
            }

            dynamicObject.set(FIELD_CACHE_VALUE, value);
            dynamicObject.set(FIELD_EXPIRATION_TIME, new Date(expirationTime));
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        } catch (Exception e) {
            log.error("Failed to persist HASH cache key: " + key + ", field: " + field, e);
            throw new RuntimeException("Failed to persist HASH cache key: " + key + ", field: " + field, e);
        }
    }

    /**
     * 从数据库加载HASH类型缓存
     */
    public String loadHashField(String key, String field) {
        try {
            QFilter qFilter = new QFilter(FIELD_CACHE_KEY, "=", key)
                    .and(new QFilter(FIELD_CACHE_FIELD, "=", field));
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(ENTITY_NAME, qFilter.toArray());
            if (dynamicObject == null) {
                return null;
            }
            return dynamicObject.getString(FIELD_CACHE_VALUE);
        } catch (Exception e) {
            log.error("Failed to load HASH field from database for key: " + key + ", field: " + field, e);
            throw new RuntimeException("Failed to load HASH field from database for key: " + key + ", field: " + field, e);
        }
    }

    /**
     * 加载整个HASH
     */
    public Map<String, String> loadHashAll(String key) {
        Map<String, String> result = new HashMap<>(8);
        try {
            QFilter qFilter = new QFilter(FIELD_CACHE_KEY, "=", key);
            // The filter is on cache_key only, so every record under the key becomes one map entry
            // from field name to value. That includes STRING or LIST records, whose cache_field is
            // the empty string, and a later record with the same field name replaces an earlier
            // one in the map.
            Map<Object, DynamicObject> dynamicObjects = BusinessDataServiceHelper.loadFromCache(ENTITY_NAME, qFilter.toArray());
            if (MapUtils.isNotEmpty(dynamicObjects)) {
                for (DynamicObject dynamicObject : dynamicObjects.values()) {

                    result.put(dynamicObject.getString(FIELD_CACHE_FIELD),
                            dynamicObject.getString(FIELD_CACHE_VALUE));
                }
            }
            // An absent key yields an empty map, never null.
            return result;
        } catch (Exception e) {
            log.error("Failed to load HASH all fields from database for key: " + key, e);
            throw new RuntimeException("Failed to load HASH all fields from database for key: " + key, e);
        }
    }

    /**
     * 存储LIST类型缓存到数据库
     */
    public void storeList(String key, String[] values, long expirationTime) {
        // Converts epoch milliseconds to a Date and delegates to the Date overload.
        storeList(key, values, new Date(expirationTime));
    }

    /**
     * Appends values to the list record for the key, creating the record when none exists, and
     * sets its expiration. values is read for its length first, so a null array ends up as the
     * wrapped RuntimeException.
     */
    public void storeList(String key, String[] values, Date expirationDate) {
        try {
            log.debug("Persisted LIST cache key: {}, count: {}", key, values.length);
            // 查找是否已存在
            QFilter qFilter = new QFilter(FIELD_CACHE_KEY, "=", key);
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(ENTITY_NAME, qFilter.toArray());
            boolean isNew = dynamicObject == null;
            if (isNew) {
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(ENTITY_NAME);
                dynamicObject = new DynamicObject(dataEntityType);
                dynamicObject.set(FIELD_BILL_NO, ID.genLongId());
                dynamicObject.set(FIELD_BILL_STATUS, 'A');
                dynamicObject.set(FIELD_CACHE_TYPE, CacheType.LIST.getCode());
                dynamicObject.set(FIELD_CACHE_KEY, key);
                dynamicObject.set(FIELD_CACHE_FIELD, "");//确保非空
            }

            // The expiration is replaced on every append, so the whole list lives until the
            // deadline of the latest caller.
            dynamicObject.set(FIELD_EXPIRATION_TIME, expirationDate);
            // 获取子实体集合
            DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection(LIST_ENTITY_NAME);
            // 在已有数据之后，根据入参追加值
            int index = dynamicObjectCollection.size();
            for (String value : values) {
                DynamicObject childDynamicObject = dynamicObjectCollection.addNew();
                childDynamicObject.set(LIST_FIELD_INDEX, index++);
                childDynamicObject.set(LIST_FIELD_VALUE, value);
            }
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        } catch (Exception e) {
            log.error("Failed to persist LIST cache key: " + key, e);
            throw new RuntimeException("Failed to persist LIST cache key: " + key, e);
        }
    }

    /**
     * 从数据库加载LIST类型缓存
     */
    public String[] loadList(String key) {
        // This starts as an immutable empty list and is replaced only when a record is found, so a
        // missing key yields an empty array, never null.
        List<String> result = Collections.emptyList();
        try {
            QFilter qFilter = new QFilter(FIELD_CACHE_KEY, "=", key);
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(ENTITY_NAME, qFilter.toArray());
            if (dynamicObject != null) {
                // 获取子实体集合
                DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection(LIST_ENTITY_NAME);
                result = new ArrayList<>(dynamicObjectCollection.size());
                // list_index is not read here, and values come out in the iteration order of the
                // child collection.
                for (DynamicObject childDynamicObject : dynamicObjectCollection) {
                    result.add(childDynamicObject.getString(LIST_FIELD_VALUE));
                }
            }
            return result.toArray(new String[0]);
        } catch (Exception e) {
            log.error("Failed to load LIST from database for key: " + key, e);
            throw new RuntimeException("Failed to load LIST from database for key: " + key, e);
        }
    }

    /**
     * 检查缓存是否存在
     */
    public boolean exists(String key) {
        try {

            QFilter qFilter = new QFilter(FIELD_CACHE_KEY, "=", key);
            // True when any record carries this key, whatever its cache_type or field.
            return QueryServiceHelper.exists(ENTITY_NAME, qFilter.toArray());
        } catch (Exception e) {
            log.error("Failed to check existence for key: " + key, e);
            throw new RuntimeException("Failed to check existence for key: " + key, e);
        }
    }

    /**
     * 从数据库加载缓存的过期时间
     */
    public Optional<Date> loadExpirationTime(String key) {
        try {
            QFilter qFilter = new QFilter(FIELD_CACHE_KEY, "=", key);
            // Queries only the expiration column. When several records share the key, one per HASH
            // field, the first one returned is used.
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(ENTITY_NAME, FIELD_EXPIRATION_TIME, qFilter.toArray());
            if (!dynamicObjects.isEmpty()) {
                DynamicObject dynamicObject = dynamicObjects.get(0);
                return Optional.ofNullable(dynamicObject.getDate(FIELD_EXPIRATION_TIME));
            }
        } catch (Exception e) {
            // Unlike the other loaders, a failure here is logged and turned into an empty Optional
            // instead of being rethrown.
            log.warn("Failed to load expiration time for key: " + key, e);
        }
        return Optional.empty();
    }

    /**
     * 删除缓存
     */
    public void remove(String key) {
        try {
            log.debug("Removed all types for cache key: {}", key);
            QFilter qFilter = new QFilter(FIELD_CACHE_KEY, "=", key);
            // Deletes every record under the key, including every HASH field of that key.
            DeleteServiceHelper.delete(ENTITY_NAME, qFilter.toArray());
        } catch (Exception e) {
            // The failure is only logged, so callers such as PersistentCacheProxy.remove get no
            // signal that the records remain.
            log.warn("Failed to remove cache key: " + key, e);
        }
    }
}
