// Stand-in for the host platform class kd.bos.param.ParameterOrgUtils.
package kd.bos.param;

import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * Which organisation holds the parameters. The organisations form a tree unless the setting
 * "host.org.tree" is false; then the parameters sit on a virtual root, which is the root
 * organisation id as well.
 */
public final class ParameterOrgUtils {

    /** An organisation by id. */
    public static final class OrgInfo {
        private final long orgId;

        public OrgInfo(long orgId) {
            this.orgId = orgId;
        }

        public long getOrgId() {
            return orgId;
        }
    }

    private ParameterOrgUtils() {
    }

    public static boolean isTreeOrg() {
        return Boolean.parseBoolean(System.getProperty("host.org.tree", "true").trim());
    }

    public static OrgInfo getVirtualRootOrg() {
        return new OrgInfo(OrgUnitServiceHelper.getRootOrgId());
    }
}
