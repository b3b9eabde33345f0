// Stand-in for the host platform interface kd.bos.entity.cache.IAppCache.
package kd.bos.entity.cache;

/**
 * The shared cache of one application region.
 */
public interface IAppCache {

    /** The value under key as type (converted through JSON when stored in another form); null when absent. */
    <T> T get(String key, Class<T> type);

    void put(String key, Object value);

    void remove(String key);
}
