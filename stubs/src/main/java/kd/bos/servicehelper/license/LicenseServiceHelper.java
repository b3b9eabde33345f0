// Stand-in for the host platform class kd.bos.servicehelper.license.LicenseServiceHelper.
package kd.bos.servicehelper.license;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.license.api.LicenseCheckResult;

/**
 * The licence service. No licence is installed here and none can be: every check refuses, and
 * no licensed product (so no product version) is known. No key, setting or date changes this.
 */
public final class LicenseServiceHelper {
    private static final String NO_LICENSE = "No licence is installed.";

    private LicenseServiceHelper() {
    }

    public static LicenseCheckResult checkGroup(String groupNumber) {
        return LicenseCheckResult.refused(NO_LICENSE);
    }

    public static LicenseCheckResult checkUserInGroup(long userId, long groupId) {
        return LicenseCheckResult.refused(NO_LICENSE);
    }

    /** The licensed product (productNo, softwareCode, prodInstCode, ...): none. */
    public static Map<String, String> getProductInfo() {
        return new HashMap<>();
    }

    /** All licensed products: none. */
    public static List<Map<String, String>> getProductInfos() {
        return new ArrayList<>();
    }

    /** The licensed product version: null, as no product is licensed. */
    public static String getProductVersion() {
        return null;
    }
}
