// Stand-in for the host platform class kd.bos.dataentity.resource.ResManager.
package kd.bos.dataentity.resource;

import java.text.MessageFormat;
import java.util.regex.Pattern;

/**
 * Multi-language resources of the host. Here there is one language: the text given in the code
 * is the text returned, filled with its arguments.
 */
public final class ResManager {
    private static final Pattern INDEXED = Pattern.compile("\\{\\d+\\}");

    private ResManager() {
    }

    /**
     * Returns text filled with args: String.format when the text holds % (%s, %1$s), else
     * MessageFormat when it holds {0}; the text as is when there are no args or they do not fit.
     */
    public static String loadKDString(String text, String resId, String project, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        try {
            if (text.indexOf('%') >= 0) {
                return String.format(text, args);
            }
            if (INDEXED.matcher(text).find()) {
                return MessageFormat.format(text, args);
            }
        } catch (IllegalArgumentException e) {
            return text;
        }
        return text;
    }
}
