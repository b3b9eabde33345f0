/*
 * Static helpers that choose the keyword service implementation and derive index names from a
 * KeywordIndexSchema. enableFTVDB acts as the switch: it is true when MilvusService.enableVDB()
 * holds and the system property elasticsearch.server.gaisearch is empty or unset.
 * getStructuredService and the keyword param builders consult it on every call rather than caching
 * it. The two service instances live in a nested Holder class and are created on first access.
 */
package kd.ai.gai.core.search.index.service;

import kd.ai.gai.core.rag.milvus.MilvusService;
import kd.ai.gai.core.search.index.schema.KeywordIndexSchema;
import kd.ai.gai.core.search.index.service.impl.ES815KeywordServiceImpl;
import kd.ai.gai.core.search.index.service.impl.ESKeywordServiceImpl;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class KeywordServiceHelper {

    private static Log logger = LogFactory.getLog(KeywordServiceHelper.class);

    private KeywordServiceHelper() {
    }

    /**
     * The JVM initialises this class once, on first use, which creates both instances together.
     */
    private static class Holder {

        private static KeywordService service = new ESKeywordServiceImpl();

        private static KeywordService ES815_service = new ES815KeywordServiceImpl();
    }

    public static KeywordService getStructuredService() {
        // Re-evaluated per call, so changing the property at runtime switches which instance is
        // returned.
        if (enableFTVDB()) {
            logger.info("【RAG】structured repo enable VDB");
            return Holder.ES815_service;
        } else {
            return Holder.service;
        }
    }

    public static boolean enableFTVDB(){
        String key = "elasticsearch.server.gaisearch";
        String value = System.getProperty(key);
        return MilvusService.enableVDB() && StringUtils.isEmpty(value);
    }

    public static String biuldIndexName(KeywordIndexSchema indexSchema) {
        String tenantId = indexSchema.getTenantId();
        if (StringUtils.isEmpty(tenantId)) {
            throw new RuntimeException("tenantId is not null.");
        }
        // Each character outside [a-zA-Z0-9_] becomes an underscore and runs of underscores
        // collapse; for example, tenant "Ten.A--1" becomes "Ten_A__1", then "Ten_A_1", and with
        // accountId 5 and repoId 7 the result is "gpt_sk_ten_a_1_5_7_data".
        tenantId = tenantId.replaceAll("[^a-zA-Z0-9_]", "_").replaceAll("_+", "_");
        return String.format("gpt_sk_%s_%s_%s_data", tenantId, indexSchema.getAccountId(), indexSchema.getRepoId()).toLowerCase();
    }

    /**
     * Same sanitising and empty check as biuldIndexName; the output differs only by the extra
     * "ft_" segment, for example "gpt_sk_ft_ten_a_1_5_7_data".
     */
    public static String biuldIndexVDBName(KeywordIndexSchema indexSchema) {
        String tenantId = indexSchema.getTenantId();
        if (StringUtils.isEmpty(tenantId)) {
            throw new RuntimeException("tenantId is not null.");
        }
        tenantId = tenantId.replaceAll("[^a-zA-Z0-9_]", "_").replaceAll("_+", "_");
        return String.format("gpt_sk_ft_%s_%s_%s_data", tenantId, indexSchema.getAccountId(), indexSchema.getRepoId()).toLowerCase();
    }

    /**
     * No empty check and no sanitising, only lowercasing, so tenant "Ten.A--1" gives
     * "gpt_sk_ten.a--1_5_7_data", and a null tenant id is formatted as "null".
     */
    public static String biuldOldIndexName(KeywordIndexSchema indexSchema) {
        return String.format("gpt_sk_%s_%s_%s_data", indexSchema.getTenantId(), indexSchema.getAccountId(), indexSchema.getRepoId()).toLowerCase();
    }
}
