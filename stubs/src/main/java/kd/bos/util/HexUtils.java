// Stand-in for the host platform class kd.bos.util.HexUtils.
package kd.bos.util;

import java.util.HexFormat;

/**
 * Bytes to hexadecimal text (upper case) and back (either case).
 */
public final class HexUtils {

    private HexUtils() {
    }

    public static String toHex(byte[] bytes) {
        return bytes == null ? null : HexFormat.of().withUpperCase().formatHex(bytes);
    }

    public static byte[] fromHex(String hex) {
        return hex == null ? null : HexFormat.of().parseHex(hex.trim());
    }
}
