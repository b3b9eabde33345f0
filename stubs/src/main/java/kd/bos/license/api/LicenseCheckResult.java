// Stand-in for the host platform class kd.bos.license.api.LicenseCheckResult.
package kd.bos.license.api;

import java.io.Serializable;

/**
 * The answer of a licence check. The licence stand-ins only ever give refusals.
 */
public class LicenseCheckResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Boolean hasLicense;
    private final String msg;

    public LicenseCheckResult(Boolean hasLicense, String msg) {
        this.hasLicense = hasLicense;
        this.msg = msg;
    }

    /** A refusal with its reason. */
    public static LicenseCheckResult refused(String reason) {
        return new LicenseCheckResult(Boolean.FALSE, reason);
    }

    public Boolean getHasLicense() {
        return hasLicense;
    }

    public String getMsg() {
        return msg;
    }
}
