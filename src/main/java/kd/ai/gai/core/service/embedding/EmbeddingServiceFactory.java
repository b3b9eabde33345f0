/*
 * Maps each supported embedding model and vector metric to a shared, pre-built EmbeddingService
 * instance. getExecutor picks the L2 or COSINE table by metric type, looks the model up in it, and
 * returns that instance. Any miss ends in a localized KDBizException, including a null model or a
 * metric other than these two. Both tables live in a nested holder class whose static initializer
 * builds every instance once, on first lookup, and they are only read afterwards. Each instance
 * gets its model, the vector dimension its parser enforces, and the metric of its table.
 */
package kd.ai.gai.core.service.embedding;

import java.util.EnumMap;
import java.util.Map;

import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.VectorMetricType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class EmbeddingServiceFactory {
    private static final Log logger = LogFactory.getLog(EmbeddingServiceFactory.class);

    /**
     * Every caller gets the same instance for a given model and metric, so callers share it rather
     * than own it. Neither argument is checked for null: a null metric skips both branches, and a
     * null model misses in the EnumMap, so both reach the exception below.
     */
    public static EmbeddingService getExecutor(LLM llm, VectorMetricType metricType) {
        if (metricType == VectorMetricType.L2) {
            EmbeddingService embeddingService = Holder.L2_map.get(llm);
            if (embeddingService != null) {
                return embeddingService;
            }
        } else if (metricType == VectorMetricType.COSINE) {
            EmbeddingService embeddingService = Holder.cosine_map.get(llm);
            if (embeddingService != null) {
                return embeddingService;
            }
        }
        // Reached for an unknown metric type or for a model absent from the chosen table. The
        // message is loaded from the ai-gai-core resource bundle under key
        // EmbeddingServiceFactory_0.
        throw new KDBizException(ResManager.loadKDString("不支持的Embedding模型", "EmbeddingServiceFactory_0", "ai-gai-core", new Object[0]));
    }

    /**
     * The JVM initializes these static fields only when getExecutor first touches Holder, so all
     * services are built lazily and once. Both maps are fully filled before any thread can read
     * them.
     */
    private static class Holder {

        /**
         * The keys are LLM constants; looking up a model with no entry returns null, which
         * getExecutor turns into the exception.
         */
        private static final Map<LLM, EmbeddingService> L2_map = new EnumMap<>(LLM.class);
        private static final Map<LLM, EmbeddingService> cosine_map;

        static {
            // The second argument is the vector length the service checks each parsed embedding
            // against. For example, with 1536 here, a returned vector of 1024 floats is rejected
            // during parsing.
            L2_map.put(LLM.AZURE_EMBEDDING_ADA_002, new AzureEmbeddingAda002Service(LLM.AZURE_EMBEDDING_ADA_002, 1536, VectorMetricType.L2));
            L2_map.put(LLM.AZURE_EMBEDDING_ADA_002_BATCH, new AzureEmbeddingAda002NewService(LLM.AZURE_EMBEDDING_ADA_002_BATCH, 1536, VectorMetricType.L2));
            L2_map.put(LLM.KINGDEE_EMBEDDING, new KingdeeEmbeddingService(LLM.KINGDEE_EMBEDDING, 768, VectorMetricType.L2));
            L2_map.put(LLM.BAIDU_EMBEDDING_V1, new BaiduEmbeddingService(LLM.BAIDU_EMBEDDING_V1, 384, VectorMetricType.L2));
            L2_map.put(LLM.BAIDU_EMBEDDING_BGE_LARGE_ZH, new BaiduEmbeddingService(LLM.BAIDU_EMBEDDING_BGE_LARGE_ZH, 1024, VectorMetricType.L2));
            L2_map.put(LLM.BAIDU_EMBEDDING_TAO_8K, new BaiduEmbeddingService(LLM.BAIDU_EMBEDDING_TAO_8K, 1024, VectorMetricType.L2));
            L2_map.put(LLM.KINGDEE_EMBEDDING_NEW, new KingdeeEmbeddingNewService(LLM.KINGDEE_EMBEDDING_NEW, 1024, VectorMetricType.L2));
            L2_map.put(LLM.DOUBAO_EMBEDDING, new DouBaoEmbeddingService(LLM.DOUBAO_EMBEDDING, 2560, VectorMetricType.L2));
            L2_map.put(LLM.DOUBAO_EMBEDDING_LARGE, new DouBaoEmbeddingLargeService(LLM.DOUBAO_EMBEDDING_LARGE, 2048, VectorMetricType.L2));
            L2_map.put(LLM.SHENGTENG_EMBEDDING, new TEIEmbeddingService(LLM.SHENGTENG_EMBEDDING, 1024, VectorMetricType.L2));
            L2_map.put(LLM.TEXT_EMBEDDING_V3_1024, new KingdeeEmbeddingNewService(LLM.TEXT_EMBEDDING_V3_1024, 1024, VectorMetricType.L2));
            L2_map.put(LLM.TEXT_EMBEDDING_V4_1024, new KingdeeEmbeddingNewService(LLM.TEXT_EMBEDDING_V4_1024, 1024, VectorMetricType.L2));
            L2_map.put(LLM.TEXT_EMBEDDING_V4_1536, new KingdeeEmbeddingNewService(LLM.TEXT_EMBEDDING_V4_1536, 1536, VectorMetricType.L2));
            L2_map.put(LLM.TEXT_EMBEDDING_V4_2048, new KingdeeEmbeddingNewService(LLM.TEXT_EMBEDDING_V4_2048, 2048, VectorMetricType.L2));
            L2_map.put(LLM.EMBEDDING_OPENAI, new KingdeeEmbeddingNewService(LLM.EMBEDDING_OPENAI, 1024, VectorMetricType.L2));
            L2_map.put(LLM.EMBEDDING_HUAWEI_TEI, new KingdeeEmbeddingNewService(LLM.EMBEDDING_HUAWEI_TEI, 1024, VectorMetricType.L2));

            // The cosine table registers the same sixteen models with the same dimensions as the
            // L2 table, and only the metric passed to each instance differs. A model added to just
            // one table fails lookups for the other metric.
            cosine_map = new EnumMap<>(LLM.class);
            cosine_map.put(LLM.AZURE_EMBEDDING_ADA_002, new AzureEmbeddingAda002Service(LLM.AZURE_EMBEDDING_ADA_002, 1536, VectorMetricType.COSINE));
            cosine_map.put(LLM.AZURE_EMBEDDING_ADA_002_BATCH, new AzureEmbeddingAda002NewService(LLM.AZURE_EMBEDDING_ADA_002_BATCH, 1536, VectorMetricType.COSINE));
            cosine_map.put(LLM.KINGDEE_EMBEDDING, new KingdeeEmbeddingService(LLM.KINGDEE_EMBEDDING, 768, VectorMetricType.COSINE));
            cosine_map.put(LLM.BAIDU_EMBEDDING_V1, new BaiduEmbeddingService(LLM.BAIDU_EMBEDDING_V1, 384, VectorMetricType.COSINE));
            cosine_map.put(LLM.DOUBAO_EMBEDDING, new DouBaoEmbeddingService(LLM.DOUBAO_EMBEDDING, 2560, VectorMetricType.COSINE));
            cosine_map.put(LLM.DOUBAO_EMBEDDING_LARGE, new DouBaoEmbeddingLargeService(LLM.DOUBAO_EMBEDDING_LARGE, 2048, VectorMetricType.COSINE));

            cosine_map.put(LLM.BAIDU_EMBEDDING_BGE_LARGE_ZH, new BaiduEmbeddingService(LLM.BAIDU_EMBEDDING_BGE_LARGE_ZH, 1024, VectorMetricType.COSINE));
            cosine_map.put(LLM.BAIDU_EMBEDDING_TAO_8K, new BaiduEmbeddingService(LLM.BAIDU_EMBEDDING_TAO_8K, 1024, VectorMetricType.COSINE));
            cosine_map.put(LLM.KINGDEE_EMBEDDING_NEW, new KingdeeEmbeddingNewService(LLM.KINGDEE_EMBEDDING_NEW, 1024, VectorMetricType.COSINE));
            cosine_map.put(LLM.SHENGTENG_EMBEDDING, new TEIEmbeddingService(LLM.SHENGTENG_EMBEDDING, 1024, VectorMetricType.COSINE));
            cosine_map.put(LLM.TEXT_EMBEDDING_V3_1024, new KingdeeEmbeddingNewService(LLM.TEXT_EMBEDDING_V3_1024, 1024, VectorMetricType.COSINE));
            cosine_map.put(LLM.TEXT_EMBEDDING_V4_1024, new KingdeeEmbeddingNewService(LLM.TEXT_EMBEDDING_V4_1024, 1024, VectorMetricType.COSINE));
            cosine_map.put(LLM.TEXT_EMBEDDING_V4_1536, new KingdeeEmbeddingNewService(LLM.TEXT_EMBEDDING_V4_1536, 1536, VectorMetricType.COSINE));
            cosine_map.put(LLM.TEXT_EMBEDDING_V4_2048, new KingdeeEmbeddingNewService(LLM.TEXT_EMBEDDING_V4_2048, 2048, VectorMetricType.COSINE));
            cosine_map.put(LLM.EMBEDDING_OPENAI, new KingdeeEmbeddingNewService(LLM.EMBEDDING_OPENAI, 1024, VectorMetricType.COSINE));
            cosine_map.put(LLM.EMBEDDING_HUAWEI_TEI, new KingdeeEmbeddingNewService(LLM.EMBEDDING_HUAWEI_TEI, 1024, VectorMetricType.COSINE));
        }
    }
}
