// Stand-in for the host platform class kd.bos.util.CollectionUtils.
package kd.bos.util;

import java.util.Collection;

/**
 * Null-safe emptiness checks.
 */
public final class CollectionUtils {

    private CollectionUtils() {
    }

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> c) {
        return !isEmpty(c);
    }
}
