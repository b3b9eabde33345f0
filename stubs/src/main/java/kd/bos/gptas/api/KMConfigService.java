// Stand-in for the host platform class kd.bos.gptas.api.KMConfigService: knowledge split settings of
// entities, from a registry a scenario or test fills; an entity with none gets an empty setting
// (default embedding).
package kd.bos.gptas.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.gptas.api.km.split.SplitConfig;

public class KMConfigService {
    private static final Map<String, SplitConfig> CONFIGS = new ConcurrentHashMap<>();

    public static KMConfigService create() {
        return new KMConfigService();
    }

    public static void register(SplitConfig config) {
        CONFIGS.put(config.getEntityNumber(), config);
    }

    public SplitConfig getSplitConfig(String entityNumber) {
        SplitConfig config = CONFIGS.get(entityNumber);
        if (config == null) {
            config = new SplitConfig();
            config.setEntityNumber(entityNumber);
        }
        return config;
    }
}
