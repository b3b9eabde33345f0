/*
 * Binds the Milvus DAO to LLM.KINGDEE_EMBEDDING with the L2 metric; all behaviour comes from
 * MilvusBaseDao.
 */
package kd.ai.gai.core.rag.milvus;

import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.VectorMetricType;

/**
 * Milvus L2 collection of the chunk vectors made by Kingdee embedding.
 */
public class KingdeeMilvusDao extends MilvusBaseDao {

    public KingdeeMilvusDao() {
        super(LLM.KINGDEE_EMBEDDING, VectorMetricType.L2);
    }
}
