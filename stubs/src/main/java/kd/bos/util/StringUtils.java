// Stand-in for the host platform class kd.bos.util.StringUtils.
package kd.bos.util;

import java.security.SecureRandom;

/**
 * General string helpers of the host; the checks hand on to commons-lang3.
 */
public final class StringUtils {
    private static final String WORD_CHARS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final SecureRandom RANDOM = new SecureRandom();

    private StringUtils() {
    }

    public static boolean isEmpty(CharSequence s) {
        return org.apache.commons.lang3.StringUtils.isEmpty(s);
    }

    public static boolean isNotEmpty(CharSequence s) {
        return org.apache.commons.lang3.StringUtils.isNotEmpty(s);
    }

    public static boolean isBlank(CharSequence s) {
        return org.apache.commons.lang3.StringUtils.isBlank(s);
    }

    public static boolean isNotBlank(CharSequence s) {
        return org.apache.commons.lang3.StringUtils.isNotBlank(s);
    }

    public static boolean contains(CharSequence s, CharSequence search) {
        return org.apache.commons.lang3.StringUtils.contains(s, search);
    }

    public static boolean containsIgnoreCase(CharSequence s, CharSequence search) {
        return org.apache.commons.lang3.StringUtils.containsIgnoreCase(s, search);
    }

    public static String replace(String text, String search, String replacement) {
        return org.apache.commons.lang3.StringUtils.replace(text, search, replacement);
    }

    /** A random word of the given length made of digits and ASCII letters. */
    public static String randomWord(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(WORD_CHARS.charAt(RANDOM.nextInt(WORD_CHARS.length())));
        }
        return sb.toString();
    }
}
