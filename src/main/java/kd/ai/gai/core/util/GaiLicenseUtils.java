/*
 * Answers licence-group questions for a user by asking the platform licence service once per
 * group. getUserBLG checks every known BLG group, while userUseBLG stops at the first group that
 * grants a licence. Both go through checkUserUseGroupLic, where a failing or empty service answer
 * is logged and counts as no licence, so callers never see the service's exceptions.
 */
package kd.ai.gai.core.util;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.enuz.BLG;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.license.LicenseServiceHelper;

/**
 * 用户的许可分组（BLG）判断，结果全部取自平台的许可服务；查询失败按无许可处理。
 */
public final class GaiLicenseUtils {

    private static final Log log = LogFactory.getLog(GaiLicenseUtils.class);

    private GaiLicenseUtils() {
    }

    /**
     * Whether the licence service says the user is assigned to the licence group.
     */
    public static boolean checkUserUseGroupLic(long userId, long groupId) {
        try {
            LicenseCheckResult result = LicenseServiceHelper.checkUserInGroup(userId, groupId);
            // Boolean.TRUE.equals treats a null hasLicense as false, as it does a null result.
            return result != null && Boolean.TRUE.equals(result.getHasLicense());
        } catch (RuntimeException e) {
            log.error("licence group check failed, user " + userId + ", group " + groupId, e);
            return false;
        }
    }

    /**
     * The ids (as text) of the known licence groups the user is assigned to.
     */
    public static List<String> getUserBLG(long userId) {
        List<String> groups = new ArrayList<>();
        // Every group costs one service call, so the time grows with the number of BLG constants.
        for (BLG blg : BLG.values()) {
            if (checkUserUseGroupLic(userId, blg.getGroupId())) {
                groups.add(String.valueOf(blg.getGroupId()));
            }
        }
        return groups;
    }

    /**
     * Whether the user is assigned to one of the given licence groups (ids as text); with no
     * groups given (null or empty), to any known group.
     */
    public static boolean userUseBLG(long userId, List<String> groupIds) {
        // An empty list is taken to mean any known group, not no group.
        if (groupIds == null || groupIds.isEmpty()) {
            for (BLG blg : BLG.values()) {
                if (checkUserUseGroupLic(userId, blg.getGroupId())) {
                    return true;
                }
            }
            return false;
        }
        for (String groupId : groupIds) {
            try {
                if (checkUserUseGroupLic(userId, Long.parseLong(groupId.trim()))) {
                    return true;
                }
            } catch (NumberFormatException e) {
                log.warn("not a licence group id: " + groupId);
            }
        }
        return false;
    }
}
