// Stand-in for the host platform class kd.bos.servicehelper.devportal.BizAppServiceHelp: app ids by
// app number, from the application registry (AppMetadataCache).
package kd.bos.servicehelper.devportal;

import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;

public final class BizAppServiceHelp {
    private BizAppServiceHelp() {
    }

    /** The id of the app with this number (or id); null when the app is unknown. */
    public static String getAppIdByAppNumber(String appNumber) {
        AppInfo app = AppMetadataCache.getAppInfo(appNumber);
        return app == null ? null : app.getId();
    }
}
