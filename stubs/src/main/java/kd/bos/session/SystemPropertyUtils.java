// Stand-in for the host platform class kd.bos.session.SystemPropertyUtils.
package kd.bos.session;

/**
 * Settings of a tenant: the system property "{tenantId}.{key}" when set, else "{key}"; null when
 * neither is set.
 */
public final class SystemPropertyUtils {

    private SystemPropertyUtils() {
    }

    public static String getProptyByTenant(String key, String tenantId) {
        if (key == null) {
            return null;
        }
        if (tenantId != null && !tenantId.isEmpty()) {
            String own = System.getProperty(tenantId + "." + key);
            if (own != null) {
                return own;
            }
        }
        return System.getProperty(key);
    }
}
