// Part of the host stand-in for the licence service: the ILicenseService of this installation.
package kd.bos.license.service;

import kd.bos.license.api.ILicenseService;

/**
 * Answers from the settings "host.org.mode" (organisation management mode, default 1) and
 * "host.tenant.public" (default "false": a private installation). Neither grants a licence.
 */
public class LicenseServiceImpl implements ILicenseService {

    @Override
    public int getModeType() {
        return Integer.parseInt(System.getProperty("host.org.mode", "1").trim());
    }

    @Override
    public String getPubTenantType() {
        return System.getProperty("host.tenant.public", "false").trim();
    }
}
