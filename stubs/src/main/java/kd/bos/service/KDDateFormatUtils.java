// Stand-in for the host platform class kd.bos.service.KDDateFormatUtils.
package kd.bos.service;

import java.text.SimpleDateFormat;

/**
 * Date formats of the host; a new format each call, as SimpleDateFormat is not thread safe.
 */
public final class KDDateFormatUtils {

    private KDDateFormatUtils() {
    }

    public static SimpleDateFormat getDateTimeFormat() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }
}
