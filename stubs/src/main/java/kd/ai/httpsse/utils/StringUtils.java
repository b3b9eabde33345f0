// Stand-in for kd.ai.httpsse.utils.StringUtils of the maker's HTTP-SSE library.
package kd.ai.httpsse.utils;

/**
 * String helpers of the library.
 */
public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }
}
