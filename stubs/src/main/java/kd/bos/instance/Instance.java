// Stand-in for the host platform class kd.bos.instance.Instance.
package kd.bos.instance;

/**
 * This host instance: its id is the setting "host.instance.id", else one made from the process id.
 */
public final class Instance {
    private static final String DEFAULT_ID = "host-" + ProcessHandle.current().pid();

    private Instance() {
    }

    public static String getInstanceId() {
        return System.getProperty("host.instance.id", DEFAULT_ID);
    }
}
