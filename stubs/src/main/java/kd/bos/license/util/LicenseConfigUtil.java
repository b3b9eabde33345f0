// Stand-in for the host platform class kd.bos.license.util.LicenseConfigUtil (reached by name).
package kd.bos.license.util;

/**
 * The latest licence configuration. No licence is installed here, so there is none.
 */
public class LicenseConfigUtil {

    /** The groups ("groupId[_module];...") the key is bound to in the latest licence; null: none. */
    public String getLatestLicenseConfig(String key) {
        return null;
    }
}
