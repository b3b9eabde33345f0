/*
 * Caches one MilvusBaseDao per model and metric in a static concurrent map, and builds and
 * initialises each one on the first getStore call for its key.
 */
package kd.ai.gai.core.service.milvus;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.VectorMetricType;
import kd.ai.gai.core.rag.milvus.MilvusBaseDao;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Milvus collections of chunk vectors per embedding model and metric, made on first use. The L2
 * collections of the older models are kept by MilvusService itself; this manager serves the
 * others, COSINE in particular.
 */
public class MilvusStoreManager {

    private static final Log logger = LogFactory.getLog(MilvusStoreManager.class);

    private static final Map<String, MilvusBaseDao> STORES = new ConcurrentHashMap<>();

    private MilvusStoreManager() {
    }

    public static MilvusBaseDao getStore(LLM llm, VectorMetricType metricType) {
        // A null metric falls back to COSINE, so (X, null) and (X, COSINE) share one key and one
        // store.
        VectorMetricType metric = metricType == null ? VectorMetricType.COSINE : metricType;
        String key = llm.name() + "_" + metric.name();
        // computeIfAbsent runs the factory at most once per key, so concurrent first callers see a
        // single init and a single log line.
        return STORES.computeIfAbsent(key, k -> {
            logger.info("【RAG】milvus store init, llm:" + llm + ", metric:" + metric);
            MilvusBaseDao dao = new MilvusBaseDao(llm, metric) {
            };
            // init runs inside the mapping function, so if it throws, no entry is stored and the
            // next call tries again.
            dao.init();
            return dao;
        });
    }
}
