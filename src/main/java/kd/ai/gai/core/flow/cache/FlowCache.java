/*
 * Defines the contract for caches of flow runtime objects keyed by K, with a default
 * computeIfAbsent built only on get and putIfAbsent.
 */
package kd.ai.gai.core.flow.cache;

import java.util.function.Function;

/**
 * A cache of flow runtime objects. A stored null reads as absent.
 */
public interface FlowCache<K, V> {

    /** Stores the value unless one is present; returns the present value, or null after storing. */
    V putIfAbsent(K key, V value);

    void put(K key, V value);

    V get(K key);

    /** Removes the entry; returns the removed value or null. */
    V remove(K key);

    void clear();

    boolean containsKey(K key);

    /**
     * The present value, or the one the function makes for the key, stored first. Two callers may
     * both compute; the value stored first wins and is returned to both. A null from the function
     * stores nothing.
     */
    default V computeIfAbsent(K key, Function<? super K, ? extends V> mappingFunction) {
        V value = get(key);
        if (value != null) {
            return value;
        }
        // If the function throws, nothing is stored and the exception reaches the caller.
        V created = mappingFunction.apply(key);
        if (created == null) {
            return null;
        }
        // putIfAbsent returns null after storing, so null here means this caller's value was
        // stored; otherwise the earlier value is returned and created is dropped.
        V existing = putIfAbsent(key, created);
        return existing != null ? existing : created;
    }
}
