// Stand-in for the host platform class kd.bos.entity.AppMetadataCache: applications and their menus,
// answered from an in-memory registry that a scenario or test fills with register/registerMenu.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class AppMetadataCache {
    private static final Map<String, AppInfo> APPS = new LinkedHashMap<>();
    private static final Map<String, List<AppMenuInfo>> MENUS = new LinkedHashMap<>();

    private AppMetadataCache() {
    }

    public static synchronized void register(AppInfo app) {
        APPS.put(app.getNumber() != null ? app.getNumber() : app.getId(), app);
    }

    /** Adds a menu to the app with this number (or id). */
    public static synchronized void registerMenu(String appNumber, AppMenuInfo menu) {
        MENUS.computeIfAbsent(key(appNumber), k -> new ArrayList<>()).add(menu);
    }

    public static synchronized void clear() {
        APPS.clear();
        MENUS.clear();
    }

    /** The app with this number or id; null when unknown. */
    public static synchronized AppInfo getAppInfo(String appNumberOrId) {
        AppInfo app = APPS.get(appNumberOrId);
        if (app == null && appNumberOrId != null) {
            for (AppInfo a : APPS.values()) {
                if (appNumberOrId.equals(a.getId())) {
                    return a;
                }
            }
        }
        return app;
    }

    public static synchronized AppInfo getAppInfoByNumber(String appNumber) {
        return appNumber == null ? null : APPS.get(appNumber);
    }

    public static synchronized List<AppMenuInfo> getAppMenusInfoByAppId(String appNumberOrId) {
        return new ArrayList<>(MENUS.getOrDefault(key(appNumberOrId), new ArrayList<>()));
    }

    /** Menus of every app, by app number. */
    public static synchronized Map<String, List<AppMenuInfo>> getAllAppMenus() {
        Map<String, List<AppMenuInfo>> all = new LinkedHashMap<>();
        MENUS.forEach((k, v) -> all.put(k, new ArrayList<>(v)));
        return all;
    }

    public static synchronized AppMenuInfo getAppMenuInfoByAppNumAndMenuId(String appNumber, String menuId) {
        for (AppMenuInfo m : MENUS.getOrDefault(key(appNumber), new ArrayList<>())) {
            if (menuId != null && menuId.equals(m.getId())) {
                return m;
            }
        }
        return null;
    }

    private static String key(String appNumberOrId) {
        AppInfo app = getAppInfo(appNumberOrId);
        return app != null && app.getNumber() != null ? app.getNumber() : appNumberOrId;
    }
}
