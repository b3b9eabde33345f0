/*
 * Binds the Milvus DAO to LLM.TEXT_EMBEDDING_V4_2048 with the L2 metric; all behaviour comes from
 * MilvusBaseDao.
 */
package kd.ai.gai.core.rag.milvus;

import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.VectorMetricType;

/**
 * Milvus L2 collection of the chunk vectors made by text-embedding-v4, 2048 dimensions.
 */
public class ALIV4D2048MilvusDao extends MilvusBaseDao {

    public ALIV4D2048MilvusDao() {
        super(LLM.TEXT_EMBEDDING_V4_2048, VectorMetricType.L2);
    }
}
