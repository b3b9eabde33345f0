// Stand-in for the host platform class kd.bos.util.JSONUtils.
package kd.bos.util;

import java.io.IOException;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON text to an object of the given class (Jackson).
 */
public final class JSONUtils {
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private JSONUtils() {
    }

    public static <T> T cast(String json, Class<T> type) throws IOException {
        if (json == null) {
            return null;
        }
        return MAPPER.readValue(json, type);
    }
}
