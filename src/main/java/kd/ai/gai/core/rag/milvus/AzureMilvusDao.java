/*
 * Binds the Milvus DAO to LLM.AZURE_EMBEDDING_ADA_002 with the L2 metric; all behaviour comes from
 * MilvusBaseDao.
 */
package kd.ai.gai.core.rag.milvus;

import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.VectorMetricType;

/**
 * Milvus L2 collection of the chunk vectors made by Azure text-embedding-ada-002.
 */
public class AzureMilvusDao extends MilvusBaseDao {

    public AzureMilvusDao() {
        super(LLM.AZURE_EMBEDDING_ADA_002, VectorMetricType.L2);
    }
}
