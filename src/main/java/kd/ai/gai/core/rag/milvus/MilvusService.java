/*
 * Hands out the vector-store DAO for an embedding model and distance metric, and reports whether
 * the vector database is switched on for the current tenant. For the L2 metric, DAOs come from a
 * map in a nested holder class. Its static block builds and initialises the DAOs the first time
 * getExecutor asks for an L2 store. COSINE requests are passed to MilvusStoreManager. destroy
 * closes the client obtained from MilvusClientFactory, and enableVDB reads a per-tenant system
 * property.
 */
package kd.ai.gai.core.rag.milvus;

import java.util.EnumMap;
import java.util.Map;

import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.VectorMetricType;
import kd.ai.gai.core.service.milvus.MilvusStoreManager;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.session.SystemPropertyUtils;

public class MilvusService {

    private static Log logger = LogFactory.getLog(MilvusService.class);

    /**
     * Private so the class is only used through its static methods.
     */
    private MilvusService() {

    }
    /**
     * Chooses the store by metric. L2 reads the preloaded map, so a model with no entry there
     * yields null rather than an error. COSINE passes both model and metric to MilvusStoreManager.
     * Any other metric raises a KDBizException with a localised message, and a null metricType
     * makes the switch throw NullPointerException before any case is tried.
     */
    public static MilvusBaseDao getExecutor(LLM embedding, VectorMetricType metricType){
        logger.info("get milvus getExecutor");
        switch (metricType){
            case L2:
                // The first L2 call triggers Holder's class initialisation, so every DAO init runs
                // on this thread at that moment. If any init throws, the JVM reports
                // ExceptionInInitializerError, and later uses of Holder fail with
                // NoClassDefFoundError.
                return Holder.MILVUS_DAO_MAP.get(embedding);
            case COSINE:
                return MilvusStoreManager.getStore(embedding, metricType);
            default: throw new KDBizException(ResManager.loadKDString(
                    "不支持的Embdedding模型", "MilvusService_0", "ai-gai-core", new Object[0]));
        }

    }

    /**
     * Only the shared client is closed; nothing here clears Holder's map, so the cached DAOs stay
     * in it after this call.
     */
    public static void destroy() {
        MilvusClientFactory.getClient().close();
    }

    /**
     * Looks up ai.vdb.enable for the tenant of the current RequestContext. A missing or empty
     * value keeps the default false. Otherwise Boolean.parseBoolean decides, so only "true" in any
     * letter case enables it, and values such as "1" or "yes" give false.
     */
    public static boolean enableVDB(){
        String tenantId = RequestContext.get().getTenantId();
        String enableStr = SystemPropertyUtils.getProptyByTenant("ai.vdb.enable", tenantId);
        logger.debug("mc config ai.vdb.enable:{}",enableStr);
        boolean enable = false;
        if (StringUtils.isNotEmpty(enableStr)) {
            enable = Boolean.parseBoolean(enableStr);
        }
        logger.debug("vdb enable:{}",enable);
        return enable;
    }

    private static class Holder {
        /**
         * Keyed by embedding model, filled only in the static block below and read by getExecutor
         * for the L2 metric.
         */
        private final static Map<LLM, MilvusBaseDao> MILVUS_DAO_MAP = new EnumMap<>(LLM.class);

        static {
            logger.info("milvus azureMilvusDao init start");
            AzureMilvusDao azureMilvusDao = new AzureMilvusDao();
            azureMilvusDao.init();
            MILVUS_DAO_MAP.put(LLM.AZURE_EMBEDDING_ADA_002, azureMilvusDao);
            logger.info("milvus azureMilvusDao init end");

            logger.info("milvus baiduMilvusDao init start");
            BaiduV1MilvusDao baiduV1MilvusDao = new BaiduV1MilvusDao();
            baiduV1MilvusDao.init();
            MILVUS_DAO_MAP.put(LLM.BAIDU_EMBEDDING_V1, baiduV1MilvusDao);
            logger.info("milvus baiduMilvusDao init end");

            logger.info("milvus kingdeeMilvusDao init start");
            KingdeeMilvusDao kingdeeMilvusDao = new KingdeeMilvusDao();
            kingdeeMilvusDao.init();
            MILVUS_DAO_MAP.put(LLM.KINGDEE_EMBEDDING, kingdeeMilvusDao);
            logger.info("milvus kingdeeMilvusDao init end");

            logger.info("milvus baiduTao8k init start");
            BaiduTao8kMilvusDao baiduTao8k = new BaiduTao8kMilvusDao();
            baiduTao8k.init();
            MILVUS_DAO_MAP.put(LLM.BAIDU_EMBEDDING_TAO_8K, baiduTao8k);
            logger.info("milvus baiduTao8k init end");

            logger.info("milvus baiduBeglargeZh init start");
            BaiduBgeLargeZhMilvusDao baiduBeglargeZh = new BaiduBgeLargeZhMilvusDao();
            baiduBeglargeZh.init();
            MILVUS_DAO_MAP.put(LLM.BAIDU_EMBEDDING_BGE_LARGE_ZH, baiduBeglargeZh);
            logger.info("milvus baiduBeglargeZh init end");

            logger.info("milvus kingdee_new init start");
            KingdeeNewMilvusDao kingdeeNewMilvusDao = new KingdeeNewMilvusDao();
            kingdeeNewMilvusDao.init();
            MILVUS_DAO_MAP.put(LLM.KINGDEE_EMBEDDING_NEW, kingdeeNewMilvusDao);
            logger.info("milvus kingdee_new init end");

            logger.info("milvus shengteng init start");
            ShengTengMilvusDao shengTengMilvusDao = new ShengTengMilvusDao();
            shengTengMilvusDao.init();
            MILVUS_DAO_MAP.put(LLM.SHENGTENG_EMBEDDING,shengTengMilvusDao);
            logger.info("milvus shengteng init end");

            logger.info("milvus doubao_embedding init start");
            DouBaoMilvusDao douBaoMilvusDao = new DouBaoMilvusDao();
            douBaoMilvusDao.init();
            MILVUS_DAO_MAP.put(LLM.DOUBAO_EMBEDDING,douBaoMilvusDao);
            logger.info("milvus doubao_embedding init end");

            logger.info("milvus doubao_embedding_large init start");
            DouBaoLargeMilvusDao douBaoLargeMilvusDao = new DouBaoLargeMilvusDao();
            douBaoLargeMilvusDao.init();
            MILVUS_DAO_MAP.put(LLM.DOUBAO_EMBEDDING,douBaoLargeMilvusDao);
            logger.info("milvus doubao_embedding_large init end");

            logger.info("milvus text_embedding_v3_1024 init start");
            ALIV3D1024MilvusDao aliv3D1024MilvusDao = new ALIV3D1024MilvusDao();
            aliv3D1024MilvusDao.init();
            MILVUS_DAO_MAP.put(LLM.TEXT_EMBEDDING_V3_1024,aliv3D1024MilvusDao);
            logger.info("milvus text_embedding_v3_1024 init end");

            logger.info("milvus text_embedding_v4_1024 init start");
            ALIV4D1024MilvusDao aliv4D1024MilvusDao = new ALIV4D1024MilvusDao();
            aliv4D1024MilvusDao.init();
            MILVUS_DAO_MAP.put(LLM.TEXT_EMBEDDING_V4_1024,aliv4D1024MilvusDao);
            logger.info("milvus text_embedding_v4_1024 init end");

            logger.info("milvus text_embedding_v4_1536 init start");
            ALIV4D1536MilvusDao aliv4D1536MilvusDao = new ALIV4D1536MilvusDao();
            aliv4D1536MilvusDao.init();
            MILVUS_DAO_MAP.put(LLM.TEXT_EMBEDDING_V4_1536,aliv4D1536MilvusDao);
            logger.info("milvus text_embedding_v4_1536 init end");

            logger.info("milvus text_embedding_v4_2048 init start");
            ALIV4D2048MilvusDao aliv4D2048MilvusDao = new ALIV4D2048MilvusDao();
            aliv4D2048MilvusDao.init();
            MILVUS_DAO_MAP.put(LLM.TEXT_EMBEDDING_V4_2048,aliv4D2048MilvusDao);
            logger.info("milvus text_embedding_v4_2048 init end");
        }
    }
}
