// Stand-in for kd.ai.vdb.JsonUtils of the maker's vector-DB library (in-memory replacement).
package kd.ai.vdb;

import com.alibaba.fastjson.JSON;

/**
 * JSON binding used by the library for its configuration.
 */
public final class JsonUtils {

    private JsonUtils() {
    }

    public static <T> T toObject(String json, Class<T> clazz) {
        try {
            return JSON.parseObject(json, clazz);
        } catch (RuntimeException e) {
            throw new VDBException("invalid json for " + clazz.getSimpleName() + ": " + e.getMessage(), e);
        }
    }
}
