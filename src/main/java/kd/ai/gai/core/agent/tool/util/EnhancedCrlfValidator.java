/*
 * Detects and strips line-break sequences in strings. It matches raw CR and LF characters, their
 * percent-encoded pairs and backslash escape text, all listed in CRLF_VARIANTS.
 */
package kd.ai.gai.core.agent.tool.util;

public class EnhancedCrlfValidator {

    // 增强的CRLF检测（包括各种变体）
    public static final String[] CRLF_VARIANTS = {
        "\r\n",    // 标准CRLF
        "\n",      // 单独LF
        "\r",      // 单独CR
        "%0d%0a",  // 小写CRLF
        "%0a%0d",  // 小写LFCR
        "%0D%0A",  // 大写CRLF
        "%0A%0D",  // 大写LFCR
        "\\r\\n",  // 字符串转义（字面）
        "\\n",     // 字符串转义（字面）
        "\\r"      // 字符串转义（字面）
    };

    /**
     * 增强的CRLF检测（支持各种变体）
     *
     * @param input 待检查的字符串
     * @return 如果包含CRLF变体返回 true，否则返回 false
     */
    public static boolean containsCrlfVariant(String input) {
        if (input == null) {
            return false;
        }

        // 检查各种变体
        for (String variant : CRLF_VARIANTS) {
            if (input.contains(variant)) {
                return true;
            }
        }

        return false;
    }

    public static String sanitizeHeaderValue(String value) {
        if (value == null) return null;

        String sanitized = value;

        // 移除所有CRLF变体
        for (String variant : CRLF_VARIANTS) {
            // Replacements run in array order, so "\r\n" is removed as a pair before any lone "\n"
            // or "\r"; matching is exact and case-sensitive.
            sanitized = sanitized.replace(variant, "");
        }

        return sanitized;
    }
}
