// Stand-in for the host platform class kd.bos.servicehelper.org.OrgUnitServiceHelper.
package kd.bos.servicehelper.org;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Organisations, read from the store's entity "bos_org". The root organisation's id is the
 * setting "host.org.root" (default 100000).
 */
public final class OrgUnitServiceHelper {

    private OrgUnitServiceHelper() {
    }

    public static long getRootOrgId() {
        return Long.parseLong(System.getProperty("host.org.root", "100000").trim());
    }

    /** The asked fields of the organisation; empty when there is no such organisation. */
    public static Map<String, Object> getOrgProperty(long orgId, List<String> properties) {
        Map<String, Object> out = new HashMap<>();
        if (properties == null || properties.isEmpty()) {
            return out;
        }
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", String.join(",", properties),
                new QFilter[]{new QFilter("id", "=", orgId)});
        if (org != null) {
            for (String p : properties) {
                out.put(p, org.get(p));
            }
        }
        return out;
    }
}
