// Stand-in for kd.ai.vdb.VDBConfig of the maker's vector-DB library (in-memory replacement).
package kd.ai.vdb;

/**
 * Configuration source of the library. The AI default client's settings are read, as JSON, from
 * the system property {@code ai.vdb.default.config}; without it they describe the in-memory
 * store this replacement runs.
 */
public class VDBConfig {

    public static final String AI_DEFAULT_CONFIG_PROPERTY = "ai.vdb.default.config";

    private static final VDBConfig CURRENT = new VDBConfig();

    public static VDBConfig current() {
        return CURRENT;
    }

    public String getAIDefaultVDBConfig() {
        String json = System.getProperty(AI_DEFAULT_CONFIG_PROPERTY);
        if (json != null && !json.trim().isEmpty()) {
            return json;
        }
        return "{\"type\":\"memory\",\"name\":\"ai-default\"}";
    }
}
