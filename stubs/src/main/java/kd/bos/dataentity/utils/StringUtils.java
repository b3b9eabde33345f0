// Stand-in for the host platform class kd.bos.dataentity.utils.StringUtils.
package kd.bos.dataentity.utils;

/**
 * String helpers of the host's data-entity layer; each hands on to commons-lang3.
 */
public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(CharSequence s) {
        return org.apache.commons.lang3.StringUtils.isEmpty(s);
    }

    public static boolean isNotEmpty(CharSequence s) {
        return org.apache.commons.lang3.StringUtils.isNotEmpty(s);
    }

    /** True for null, or a value whose text is empty or whitespace only. */
    public static boolean isBlank(Object value) {
        return value == null || org.apache.commons.lang3.StringUtils.isBlank(value.toString());
    }

    public static boolean isNotBlank(Object value) {
        return !isBlank(value);
    }

    public static boolean equals(CharSequence a, CharSequence b) {
        return org.apache.commons.lang3.StringUtils.equals(a, b);
    }

    public static boolean equalsIgnoreCase(CharSequence a, CharSequence b) {
        return org.apache.commons.lang3.StringUtils.equalsIgnoreCase(a, b);
    }

    public static boolean contains(CharSequence s, CharSequence search) {
        return org.apache.commons.lang3.StringUtils.contains(s, search);
    }

    public static boolean containsIgnoreCase(CharSequence s, CharSequence search) {
        return org.apache.commons.lang3.StringUtils.containsIgnoreCase(s, search);
    }

    public static boolean endsWith(CharSequence s, CharSequence suffix) {
        return org.apache.commons.lang3.StringUtils.endsWith(s, suffix);
    }

    public static boolean isNumeric(CharSequence s) {
        return org.apache.commons.lang3.StringUtils.isNumeric(s);
    }

    public static String lowerCase(String s) {
        return org.apache.commons.lang3.StringUtils.lowerCase(s);
    }

    public static String replace(String text, String search, String replacement) {
        return org.apache.commons.lang3.StringUtils.replace(text, search, replacement);
    }

    public static String substringAfterLast(String s, String separator) {
        return org.apache.commons.lang3.StringUtils.substringAfterLast(s, separator);
    }
}
