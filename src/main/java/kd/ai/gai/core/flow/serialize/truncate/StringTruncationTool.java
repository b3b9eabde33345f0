/*
 * Cuts strings longer than 5000 characters and appends a marker with the kept and original
 * lengths. The property name is never changed.
 */
package kd.ai.gai.core.flow.serialize.truncate;

import kd.bos.dataentity.utils.StringUtils;

public class StringTruncationTool implements IJsonTruncationTool<String> {

    private static final int MAX_LENGTH = 5000;

    private boolean isNeedTruncate(Object o, String propertyName, String value) {
        // Only the string itself decides. Null, empty and strings of exactly 5000 characters are
        // left alone.
        return StringUtils.isNotEmpty(value) && value.length() > MAX_LENGTH;
    }

    @Override
    public String truncateValue(Object o, String propertyName, String value) {
        if (isNeedTruncate(o, propertyName, value)) {
            // A 6000-character string becomes its first 5000 characters followed by "...( 5000 of
            // 6000 )".
            return value.substring(0, MAX_LENGTH)
                + String.format("...( %s of %s )", MAX_LENGTH, value.length());
        }
        return value;
    }

    @Override
    public String truncateName(Object o, String propertyName, String value) {
        return propertyName;
    }
}
