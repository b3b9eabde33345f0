// Stand-in for the host platform class kd.bos.login.utils.StringUtils.
package kd.bos.login.utils;

/**
 * String helpers of the host's login layer; each hands on to commons-lang3.
 */
public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(CharSequence s) {
        return org.apache.commons.lang3.StringUtils.isEmpty(s);
    }

    public static boolean isBlank(CharSequence s) {
        return org.apache.commons.lang3.StringUtils.isBlank(s);
    }

    public static boolean isNotBlank(CharSequence s) {
        return org.apache.commons.lang3.StringUtils.isNotBlank(s);
    }
}
