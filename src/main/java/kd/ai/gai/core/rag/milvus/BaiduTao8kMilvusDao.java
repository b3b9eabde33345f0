/*
 * Binds the Milvus DAO to LLM.BAIDU_EMBEDDING_TAO_8K with the L2 metric; all behaviour comes from
 * MilvusBaseDao.
 */
package kd.ai.gai.core.rag.milvus;

import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.VectorMetricType;

/**
 * Milvus L2 collection of the chunk vectors made by Baidu tao-8k.
 */
public class BaiduTao8kMilvusDao extends MilvusBaseDao {

    public BaiduTao8kMilvusDao() {
        super(LLM.BAIDU_EMBEDDING_TAO_8K, VectorMetricType.L2);
    }
}
