/*
 * Binds the Milvus DAO to LLM.BAIDU_EMBEDDING_V1 with the L2 metric; all behaviour comes from
 * MilvusBaseDao.
 */
package kd.ai.gai.core.rag.milvus;

import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.VectorMetricType;

/**
 * Milvus L2 collection of the chunk vectors made by Baidu Embedding-V1.
 */
public class BaiduV1MilvusDao extends MilvusBaseDao {

    public BaiduV1MilvusDao() {
        super(LLM.BAIDU_EMBEDDING_V1, VectorMetricType.L2);
    }
}
