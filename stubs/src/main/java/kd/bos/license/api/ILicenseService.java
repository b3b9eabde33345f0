// Stand-in for the host platform interface kd.bos.license.api.ILicenseService.
package kd.bos.license.api;

/**
 * Facts about this installation kept by the licence service.
 */
public interface ILicenseService {

    /** The organisation management mode of the installation. */
    int getModeType();

    /** "true" on a public-cloud tenant, anything else on a private installation. */
    String getPubTenantType();
}
