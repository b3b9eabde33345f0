// Stand-in for the host platform class kd.bos.base.parameter.ParameterService.
package kd.bos.base.parameter;

/**
 * System-wide parameters of the host, read from the settings.
 */
public final class ParameterService {

    private ParameterService() {
    }

    /** Whether the new portal is on: the setting "host.portal.new" (default false). */
    public static boolean isSupportNewPortal() {
        return Boolean.parseBoolean(System.getProperty("host.portal.new", "false").trim());
    }
}
