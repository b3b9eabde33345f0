/*
 * Caches one VDBService per model and metric in a static concurrent map; getStore builds the
 * service on the first request for its key.
 */
package kd.ai.gai.core.service.vdb;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.VectorMetricType;
import kd.ai.gai.core.service.vdb.service.VDBService;

/**
 * Stores of chunk vectors in the platform vector store, one per embedding model and metric. A
 * store keeps no tenant state: it names its collection per call from the request context.
 */
public class VDBServiceManager {

    private static final Map<String, VDBService> STORES = new ConcurrentHashMap<>();

    private VDBServiceManager() {
    }

    /**
     * A null metric means L2, the default metric of document repos.
     */
    public static VDBService getStore(LLM llm, VectorMetricType metricType) {
        // (X, null) and (X, L2) return the same store, whereas MilvusStoreManager defaults to
        // COSINE.
        VectorMetricType metric = metricType == null ? VectorMetricType.L2 : metricType;
        String key = llm.name() + "_" + metric.name();
        // Construction does no I/O; the collection is made later, by the first insert.
        return STORES.computeIfAbsent(key, k -> new VDBService(llm, metric));
    }
}
