/*
 * Binds the Milvus DAO to LLM.DOUBAO_EMBEDDING_LARGE with the L2 metric; all behaviour comes from
 * MilvusBaseDao.
 */
package kd.ai.gai.core.rag.milvus;

import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.VectorMetricType;

/**
 * Milvus L2 collection of the chunk vectors made by DouBao embedding large.
 */
public class DouBaoLargeMilvusDao extends MilvusBaseDao {

    public DouBaoLargeMilvusDao() {
        super(LLM.DOUBAO_EMBEDDING_LARGE, VectorMetricType.L2);
    }
}
