// Stand-in for the host platform class kd.bos.servicehelper.permission.PermissionServiceHelper.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;

/**
 * Permissions: the current request's user is an administrator and holds every function
 * permission of every app; other users hold none. No data rules are kept, so no data-permission
 * filter applies to anyone.
 */
public final class PermissionServiceHelper {

    private PermissionServiceHelper() {
    }

    public static boolean checkPermission(long userId, String appId, String entityNum, String permItemId) {
        return isCurrentUser(userId);
    }

    public static Boolean checkUserBizApp(Long userId, String appId) {
        return userId != null && isCurrentUser(userId);
    }

    public static boolean isAdminUser(long userId) {
        return isCurrentUser(userId);
    }

    /** The menus of the app the user may not open: none for the current user. */
    public static List<String> getAllNoPermMenuIdsByAppId(long userId, String appId) {
        return new ArrayList<>();
    }

    public static boolean hasNewPermission(long userId, String appId, String formId) {
        return isCurrentUser(userId);
    }

    public static boolean hasViewPermission(long userId, String appId, String formId) {
        return isCurrentUser(userId);
    }

    /** The data rule of the user on the entity as a filter; null: no rule. */
    public static QFilter getDataPermission(long userId, String appId, String entityNum) {
        return null;
    }

    /** The data rule (with the user's organisations) as a filter; null: no rule. */
    public static QFilter getDataPermWithOrg(long userId, String appId, String entityNum) {
        return null;
    }

    private static boolean isCurrentUser(long userId) {
        RequestContext rc = RequestContext.get();
        return rc != null && userId != 0 && rc.getCurrUserId() == userId;
    }
}
