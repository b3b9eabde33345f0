// Stand-in for the host platform class kd.bos.util.SystemProperties.
package kd.bos.util;

/**
 * Settings read from the system properties, then the environment.
 */
public final class SystemProperties {

    private SystemProperties() {
    }

    /** The system property key, else the environment variable key, else def. */
    public static String getWithEnv(String key, String def) {
        String value = System.getProperty(key);
        if (value == null) {
            value = System.getenv(key);
        }
        return value == null ? def : value;
    }
}
