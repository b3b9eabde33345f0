/*
 * Picks a truncation tool by runtime class, or null when none applies.
 */
package kd.ai.gai.core.flow.serialize.truncate;

import java.util.List;

public class TruncateFactory {

    /**
     * String is checked before List, and a new tool is built on every call. A null result tells
     * the log filters to leave the property as it is.
     */
    public static IJsonTruncationTool getTruncationTool(Class<?> clz) {
        if (String.class.isAssignableFrom(clz)) {
            return new StringTruncationTool();
        } else if (List.class.isAssignableFrom(clz)) {
            return new ListTruncationTool();
        }
        return null;
    }
}
