/*
 * Offers shape checks and a one-pass diagnosis of JSON text as default methods, so an implementing
 * validator gets them without code of its own. The shape checks look only at the first and last
 * non-blank characters. validContent scans left to right, tracking string, escape and nesting
 * state, and throws at the first fault it meets.
 */
package kd.ai.gai.core.flow.param.validate;

import kd.bos.dataentity.resource.ResManager;

/**
 * Text checks for parameter definitions that take JSON text (objects and arrays).
 */
public interface JsonValidator {

    /** Whether the text has the shape of a JSON object: "{ ... }" after trimming. */
    default boolean isJsonObject(String text) {
        if (text == null) {
            return false;
        }
        String trimmed = text.trim();
        // Content is not checked: "{}" passes, "{" fails on length, and "{ x }" passes though it
        // is not valid JSON.
        return trimmed.length() >= 2 && trimmed.startsWith("{") && trimmed.endsWith("}");
    }

    /** Whether the text has the shape of a JSON array: "[ ... ]" after trimming. */
    default boolean isJsonArray(String text) {
        if (text == null) {
            return false;
        }
        String trimmed = text.trim();
        return trimmed.length() >= 2 && trimmed.startsWith("[") && trimmed.endsWith("]");
    }

    /**
     * Names the first problem found in JSON text that failed to parse, as an
     * IllegalArgumentException: unbalanced brackets or quotes, a trailing comma, or single quotes
     * where JSON needs double quotes. Returns normally when none of these is found.
     */
    default void validContent(String text) {
        if (text == null) {
            return;
        }
        int depth = 0;
        boolean inString = false;
        boolean escaped = false;
        char lastSignificant = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Inside a string only the escape and the closing quote matter, so quotes, brackets
            // and commas there are ignored. A backslash makes the next character literal; for
            // example, \" does not end the string.
            if (inString) {
                if (escaped) {
                    escaped = false;
                } else if (c == '\\') {
                    escaped = true;
                } else if (c == '"') {
                    inString = false;
                }
                continue;
            }
            switch (c) {
                case '"':
                    inString = true;
                    break;
                case '\'':
                    throw new IllegalArgumentException(ResManager.loadKDString(
                            "JSON内容须使用双引号，第%1$s个字符处出现单引号", "JsonValidator_0", "ai-gai-core", i + 1));
                case '{':
                case '[':
                    depth++;
                    break;
                case '}':
                case ']':
                    // Whitespace is never recorded as lastSignificant, so "[1, ]" is caught too.
                    // For {"a":1,} the error names character 8, because positions are 1-based (i +
                    // 1).
                    if (lastSignificant == ',') {
                        throw new IllegalArgumentException(ResManager.loadKDString(
                                "JSON内容第%1$s个字符前有多余的逗号", "JsonValidator_1", "ai-gai-core", i + 1));
                    }
                    depth--;
                    if (depth < 0) {
                        throw new IllegalArgumentException(ResManager.loadKDString(
                                "JSON内容括号不匹配，第%1$s个字符处多出右括号", "JsonValidator_2", "ai-gai-core", i + 1));
                    }
                    break;
                default:
                    break;
            }
            if (!Character.isWhitespace(c)) {
                lastSignificant = c;
            }
        }
        // An open string is reported before any bracket imbalance; for example, {"a gives the
        // quote error rather than a missing bracket.
        if (inString) {
            throw new IllegalArgumentException(ResManager.loadKDString(
                    "JSON内容中的字符串没有结束引号", "JsonValidator_3", "ai-gai-core"));
        }
        // For {"a":[1 the count of missing closers is 2.
        if (depth != 0) {
            throw new IllegalArgumentException(ResManager.loadKDString(
                    "JSON内容括号不匹配，缺少%1$s个右括号", "JsonValidator_4", "ai-gai-core", depth));
        }
    }
}
