/*
 * Binds the Milvus DAO to LLM.TEXT_EMBEDDING_V4_1024 with the L2 metric; all behaviour comes from
 * MilvusBaseDao.
 */
package kd.ai.gai.core.rag.milvus;

import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.VectorMetricType;

/**
 * Milvus L2 collection of the chunk vectors made by text-embedding-v4, 1024 dimensions.
 */
public class ALIV4D1024MilvusDao extends MilvusBaseDao {

    public ALIV4D1024MilvusDao() {
        super(LLM.TEXT_EMBEDDING_V4_1024, VectorMetricType.L2);
    }
}
