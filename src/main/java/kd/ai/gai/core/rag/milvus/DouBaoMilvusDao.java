/*
 * Binds the Milvus DAO to LLM.DOUBAO_EMBEDDING with the L2 metric; all behaviour comes from
 * MilvusBaseDao.
 */
package kd.ai.gai.core.rag.milvus;

import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.VectorMetricType;

/**
 * Milvus L2 collection of the chunk vectors made by DouBao embedding.
 */
public class DouBaoMilvusDao extends MilvusBaseDao {

    public DouBaoMilvusDao() {
        super(LLM.DOUBAO_EMBEDDING, VectorMetricType.L2);
    }
}
