/*
 * Replaces each common Chinese character of a text with the upper-case initial of its pinyin and
 * leaves every other character as it is. The conversion relies on GB2312 level-1 characters being
 * stored in pinyin order, so a character's two-byte GB2312 code falls inside the range of one
 * initial in BOUNDARIES. initialOf does this per character, and getPinYin applies it to the whole
 * text.
 */
package kd.ai.gai.core.util;

import java.nio.charset.Charset;

/**
 * 汉字转拼音（用于按拼音排序）：常用汉字（GB2312 一级字库，按拼音排列）转为其拼音首字母（大写），
 * 其它字符保持原样。例如 "任务流A" 为 "RWLA"。
 */
public final class PinyinUtils {

    /**
     * First GB2312 code of each initial's range in the level-1 characters, which are ordered by
     * pinyin; the last value ends the level-1 characters.
     */
    private static final int[] BOUNDARIES = {
            0xB0A1, 0xB0C5, 0xB2C1, 0xB4EE, 0xB6EA, 0xB7A2, 0xB8C1, 0xB9FE, 0xBBF7,
            0xBFA6, 0xC0AC, 0xC2E8, 0xC4C3, 0xC5B6, 0xC5BE, 0xC6DA, 0xC8BB, 0xC8F6,
            0xCBFA, 0xCDDA, 0xCEF4, 0xD1B9, 0xD4D1, 0xD7FA};

    /**
     * The letters I, U and V are absent, so INITIALS[i] belongs to the range that starts at
     * BOUNDARIES[i].
     */
    private static final char[] INITIALS = {
            'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R',
            'S', 'T', 'W', 'X', 'Y', 'Z'};

    private static final Charset GB2312 = Charset.forName("GB2312");

    private PinyinUtils() {
    }

    /**
     * The text with each common Chinese character replaced by the initial of its pinyin; "" for
     * null.
     */
    public static String getPinYin(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            sb.append(initialOf(ch));
        }
        return sb.toString();
    }

    private static char initialOf(char ch) {
        // Only the CJK Unified Ideographs range is looked up; letters, digits and punctuation are
        // returned at once.
        if (ch < 0x4E00 || ch > 0x9FA5) {
            return ch;
        }
        byte[] bytes = String.valueOf(ch).getBytes(GB2312);
        // A character that GB2312 cannot encode comes out as a single replacement byte, so the
        // length check leaves it unchanged.
        if (bytes.length != 2) {
            return ch;
        }
        // The & 0xFF masks undo Java's signed bytes before the two bytes are joined into one code.
        int code = ((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF);
        // Codes before the first boundary or from the last one on, such as level-2 characters, are
        // kept as they are.
        if (code < BOUNDARIES[0] || code >= BOUNDARIES[BOUNDARIES.length - 1]) {
            return ch;
        }
        // Scanning from the end finds the last range start not above the code; a code equal to
        // BOUNDARIES[1] gives INITIALS[1], 'B'.
        for (int i = INITIALS.length - 1; i >= 0; i--) {
            if (code >= BOUNDARIES[i]) {
                return INITIALS[i];
            }
        }
        return ch;
    }
}
