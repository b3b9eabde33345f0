// Stand-in for the host platform class kd.bos.license.util.LicenseGroupUtil.
package kd.bos.license.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The licence groups of the installed licence, by id. No licence is installed here, so there are
 * none.
 */
public final class LicenseGroupUtil {

    private LicenseGroupUtil() {
    }

    public static Map<Long, String> getAllGroupIdAndNumber() {
        return new HashMap<>();
    }
}
