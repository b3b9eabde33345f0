// Stand-in for the host platform class kd.bos.entity.CloudMetadataCache: clouds, answered from an
// in-memory registry that a scenario or test fills with register.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

public final class CloudMetadataCache {
    private static final Map<String, CloudInfo> CLOUDS = new LinkedHashMap<>();

    private CloudMetadataCache() {
    }

    public static synchronized void register(CloudInfo cloud) {
        CLOUDS.put(cloud.getNumber() != null ? cloud.getNumber() : cloud.getId(), cloud);
    }

    public static synchronized void clear() {
        CLOUDS.clear();
    }

    /** Every cloud, by cloud number. */
    public static synchronized Map<String, CloudInfo> getAllCloudInfo() {
        return new LinkedHashMap<>(CLOUDS);
    }
}
