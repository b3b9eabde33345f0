/*
 * Static helpers for the vector side: choosing a VectorService implementation, reading the default
 * VDB client configuration and building collection names. getStructuredService returns ES_SERVICE
 * when MilvusService.enableVDB() is true and MILVUS_SERVICE otherwise. Both instances are created
 * together when the nested Holder class is first used.
 */
package kd.ai.gai.core.search.index.service;

import kd.ai.gai.core.rag.milvus.MilvusService;
import kd.ai.gai.core.search.index.schema.VectorCollectionSchema;
import kd.ai.gai.core.search.index.service.impl.ESVectorServiceImpl;
import kd.ai.gai.core.search.index.service.impl.MilvusVectorServiceImpl;
import kd.ai.vdb.JsonUtils;
import kd.ai.vdb.VDBClientConfig;
import kd.ai.vdb.VDBConfig;
import kd.ai.vdb.VDBException;
import kd.bos.util.StringUtils;

public class VectorServiceHelper {

    private VectorServiceHelper() {
    }

    private static class Holder {

        private static VectorService MILVUS_SERVICE = new MilvusVectorServiceImpl();

        private static VectorService ES_SERVICE = new ESVectorServiceImpl();
    }

    public static VectorService getStructuredService() {
        if (MilvusService.enableVDB()) {
            return Holder.ES_SERVICE;
        } else {
            return Holder.MILVUS_SERVICE;
        }
    }

    /**
     * Reads JSON from VDBConfig.current() and maps it to VDBClientConfig; an empty or missing
     * string raises VDBException before any parsing is attempted.
     */
    public static VDBClientConfig getVDBConfig() {
        String json = VDBConfig.current().getAIDefaultVDBConfig();
        if (StringUtils.isEmpty(json)) {
            throw new VDBException("ai default vdb config is null");
        }
        return JsonUtils.toObject(json, VDBClientConfig.class);
    }

    /**
     * Uses the same sanitise-and-format rule as KeywordServiceHelper.biuldIndexName, so for equal
     * tenant, account and repo ids this returns the same string as that keyword index name.
     */
    public static String biuldCollectionName(VectorCollectionSchema collectionSchema) {
        String tenantId = collectionSchema.getTenantId();
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(tenantId)) {
            throw new RuntimeException("tenantId is not null.");
        }
        tenantId = tenantId.replaceAll("[^a-zA-Z0-9_]", "_").replaceAll("_+", "_");
        return String.format("gpt_sk_%s_%s_%s_data", tenantId, collectionSchema.getAccountId(), collectionSchema.getRepoId()).toLowerCase();
    }
}
