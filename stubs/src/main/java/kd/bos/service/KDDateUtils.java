// Stand-in for the host platform class kd.bos.service.KDDateUtils.
package kd.bos.service;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date helpers of the host, on the server clock.
 */
public final class KDDateUtils {
    private static final String[] PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};

    private KDDateUtils() {
    }

    public static Date now() {
        return new Date();
    }

    public static Date addDays(Date date, int days) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTime();
    }

    /** Parses "yyyy-MM-dd HH:mm:ss" (or without seconds, or a bare date); null when it cannot. */
    public static Date parseDateTime(String text) {
        if (text == null || text.isBlank()) {
            return null;
        }
        for (String pattern : PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            format.setLenient(false);
            try {
                return format.parse(text.trim());
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        return null;
    }
}
