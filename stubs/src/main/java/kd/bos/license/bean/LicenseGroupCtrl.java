// Stand-in for the host platform class kd.bos.license.bean.LicenseGroupCtrl.
package kd.bos.license.bean;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The licence groups a controlled object is bound to (current and latest licence version) and
 * its modules.
 */
public class LicenseGroupCtrl {
    private final Set<Long> curVersionGroups = new LinkedHashSet<>();
    private final Set<Long> latestVersionGroups = new LinkedHashSet<>();
    private final Set<String> modules = new LinkedHashSet<>();

    public Set<Long> getCurVersionGroups() {
        return curVersionGroups;
    }

    public Set<Long> getLatestVersionGroups() {
        return latestVersionGroups;
    }

    public Set<String> getModules() {
        return modules;
    }
}
