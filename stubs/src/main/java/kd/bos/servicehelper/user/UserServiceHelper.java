// Stand-in for the host platform class kd.bos.servicehelper.user.UserServiceHelper.
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.url.UrlService;

/**
 * Users, read from the store's entity "bos_user" (id, number, name, phone, email, picturefield,
 * departments in "entryentity"); the current user is the one of the current request.
 */
public final class UserServiceHelper {
    private static final String USER = "bos_user";
    private static final String[] FIELDS = {"id", "number", "name", "phone", "email", "picturefield"};

    private UserServiceHelper() {
    }

    /** The current user's id; 0 when the request has none. */
    public static long getCurrentUserId() {
        RequestContext rc = RequestContext.get();
        return rc == null ? 0L : rc.getCurrUserId();
    }

    /** The current user's row; null when there is no current user or no such row. */
    public static DynamicObject getCurrentUser(String selectFields) {
        return getUserInfoByID(getCurrentUserId(), selectFields);
    }

    /** The user's row; null when there is none. */
    public static DynamicObject getUserInfoByID(long userId, String selectFields) {
        return userId == 0 ? null : BusinessDataServiceHelper.loadSingle(userId, USER, selectFields);
    }

    /** The users found, each as a map of its fields ("name" as an OrmLocaleValue). */
    public static List<Map<String, Object>> get(List<Long> userIds) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (DynamicObject user : load(userIds)) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (String f : FIELDS) {
                if (user.containsProperty(f)) {
                    m.put(f, user.get(f));
                }
            }
            Object name = m.get("name");
            if (!(name instanceof OrmLocaleValue)) {
                OrmLocaleValue v = new OrmLocaleValue();
                if (name != null) {
                    v.setLocaleValue(String.valueOf(name));
                }
                m.put("name", v);
            }
            out.add(m);
        }
        return out;
    }

    /**
     * The avatar of each user found (its "picturefield" path, as a full address when fullPath
     * and it is not one already); "" for a user without one.
     */
    public static Map<Long, String> getUserAvatarPath(List<Long> userIds, boolean fullPath) {
        Map<Long, String> out = new HashMap<>();
        for (DynamicObject user : load(userIds)) {
            String pic = user.containsProperty("picturefield") ? user.getString("picturefield") : null;
            if (pic == null || pic.trim().isEmpty()) {
                pic = "";
            } else if (fullPath && !pic.startsWith("http://") && !pic.startsWith("https://")) {
                pic = UrlService.getImageFullUrl(pic);
            }
            out.put(user.getLong("id"), pic);
        }
        return out;
    }

    /**
     * The user's main organisation: the department of the user's first row in "entryentity" that
     * is not a part-time job (else of the first row); without any, the request's organisation for
     * the current user, else the root organisation.
     */
    public static long getUserMainOrgId(Long userId) {
        DynamicObject user = userId == null || userId == 0 ? null : BusinessDataServiceHelper.loadSingle(userId, USER);
        if (user != null && user.containsProperty("entryentity")) {
            long first = 0;
            for (DynamicObject row : user.getDynamicObjectCollection("entryentity")) {
                long dpt = row.getLong("dpt_id");
                if (dpt != 0 && !row.getBoolean("ispartjob")) {
                    return dpt;
                }
                first = first == 0 ? dpt : first;
            }
            if (first != 0) {
                return first;
            }
        }
        RequestContext rc = RequestContext.get();
        if (userId != null && rc != null && userId == rc.getCurrUserId() && rc.getOrgId() != 0) {
            return rc.getOrgId();
        }
        return OrgUnitServiceHelper.getRootOrgId();
    }

    private static DynamicObject[] load(List<Long> userIds) {
        if (userIds == null || userIds.isEmpty()) {
            return new DynamicObject[0];
        }
        return BusinessDataServiceHelper.load(USER, String.join(",", FIELDS), new QFilter[]{new QFilter("id", "in", userIds)});
    }
}
