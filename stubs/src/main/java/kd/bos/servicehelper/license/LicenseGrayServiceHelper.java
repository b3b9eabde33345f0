// Stand-in for the host platform class kd.bos.servicehelper.license.LicenseGrayServiceHelper (reached by name).
package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;

/**
 * Grey-release licences: none are granted here.
 */
public class LicenseGrayServiceHelper {

    public LicenseCheckResult checkGrayLicense(String bizObjCode) {
        return LicenseCheckResult.refused("No grey-release licence is installed.");
    }
}
