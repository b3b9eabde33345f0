// Stand-in for the host platform class kd.bos.servicehelper.parameter.SystemParamServiceHelper.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import kd.bos.entity.param.AppParam;
import kd.bos.entity.param.CustomParam;

/**
 * Application and custom parameters, read from the settings: the parameter name of app appId is
 * the setting "param.{appId}.{name}", a custom parameter is "param.custom.{name}". The values
 * "true" and "false" are read as Booleans in app parameters. Parameters are the same for every
 * organisation.
 */
public final class SystemParamServiceHelper {
    private static final String PREFIX = "param.";
    private static final String CUSTOM = "param.custom.";

    private SystemParamServiceHelper() {
    }

    /** All parameters set for the app, by name. */
    public static Map<String, Object> loadAppParameterFromCache(AppParam appParam) {
        Map<String, Object> out = new HashMap<>();
        if (appParam == null || appParam.getAppId() == null) {
            return out;
        }
        String prefix = PREFIX + appParam.getAppId() + ".";
        Properties settings = System.getProperties();
        for (String key : settings.stringPropertyNames()) {
            if (key.startsWith(prefix) && key.length() > prefix.length()) {
                String value = settings.getProperty(key);
                String trimmed = value.trim();
                out.put(key.substring(prefix.length()), "true".equalsIgnoreCase(trimmed) || "false".equalsIgnoreCase(trimmed)
                        ? Boolean.valueOf(trimmed) : value);
            }
        }
        return out;
    }

    /** The custom parameters asked for that are set, by name. */
    public static Map<String, String> loadCustomParameterFromCache(CustomParam customParam) {
        Map<String, String> out = new HashMap<>();
        if (customParam == null || customParam.getSearchKeySet() == null) {
            return out;
        }
        for (String key : customParam.getSearchKeySet()) {
            String value = System.getProperty(CUSTOM + key);
            if (value != null) {
                out.put(key, value);
            }
        }
        return out;
    }
}
