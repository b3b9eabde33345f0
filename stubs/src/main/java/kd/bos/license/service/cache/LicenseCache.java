// Stand-in for the host platform class kd.bos.license.service.cache.LicenseCache.
package kd.bos.license.service.cache;

import kd.bos.license.bean.LicenseGroupCtrl;

/**
 * The licence control list. No licence is installed here, so no object is bound to a group.
 */
public final class LicenseCache {

    private LicenseCache() {
    }

    public static LicenseGroupCtrl getLicenseGroupCtrl(String appId, String bizObjId) {
        return new LicenseGroupCtrl();
    }
}
