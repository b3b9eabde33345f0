/*
 * Checks whether text is a value of a named data type by trying to parse it as one.
 */
package kd.ai.gai.core.flow.connector.sys.util;

import java.math.BigDecimal;
import java.util.Locale;

/**
 * Tells whether text is a value of a data type.
 */
public class DataTypeEqualsUtil {

    private DataTypeEqualsUtil() {
    }

    /**
     * Whether the text is a value of the type: "integer"/"long" (a whole number that fits a long),
     * "number"/"float"/"double"/"decimal" (any number), "boolean" (true or false, any case),
     * "string" (any text). Null text matches no type; an unknown type matches nothing.
     */
    public static boolean isMatchType(String value, String type) {
        if (value == null || type == null) {
            return false;
        }
        // Surrounding whitespace is ignored for every type, so " 42 " matches integer.
        String text = value.trim();
        // Locale.ROOT keeps the case folding independent of the default locale, so "INTEGER"
        // matches under any locale.
        switch (type.toLowerCase(Locale.ROOT)) {
            case "integer":
            case "long":
                // The pattern rejects decimals, exponents and more than 19 digits before any
                // parsing. parseLong then rejects 19-digit values beyond the long range, such as
                // 9999999999999999999.
                if (!text.matches("[+-]?\\d{1,19}")) {
                    return false;
                }
                try {
                    Long.parseLong(text);
                    return true;
                } catch (NumberFormatException e) {
                    return false;
                }
            case "number":
            case "float":
            case "double":
            case "decimal":
                try {
                    // BigDecimal accepts exponents such as "1e3" but rejects "NaN" and "Infinity".
                    new BigDecimal(text);
                    return true;
                } catch (NumberFormatException e) {
                    return false;
                }
            case "boolean":
                return "true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text);
            case "string":
                return true;
            default:
                return false;
        }
    }
}
