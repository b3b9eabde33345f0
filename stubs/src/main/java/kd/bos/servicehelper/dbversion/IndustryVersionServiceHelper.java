// Stand-in for the host platform class kd.bos.servicehelper.dbversion.IndustryVersionServiceHelper.
package kd.bos.servicehelper.dbversion;

import kd.bos.dbversion.IndustryVersionInfo;

/**
 * Installed product versions: the setting "host.version.{product}" (no version when unset).
 */
public final class IndustryVersionServiceHelper {

    private IndustryVersionServiceHelper() {
    }

    public static IndustryVersionInfo getVersion(String productNumber, String industry) {
        return new IndustryVersionInfo(productNumber, industry, System.getProperty("host.version." + productNumber));
    }
}
