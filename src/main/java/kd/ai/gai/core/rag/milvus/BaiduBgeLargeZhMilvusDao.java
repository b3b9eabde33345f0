/*
 * Binds the Milvus DAO to LLM.BAIDU_EMBEDDING_BGE_LARGE_ZH with the L2 metric; all behaviour comes
 * from MilvusBaseDao.
 */
package kd.ai.gai.core.rag.milvus;

import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.VectorMetricType;

/**
 * Milvus L2 collection of the chunk vectors made by Baidu bge-large-zh.
 */
public class BaiduBgeLargeZhMilvusDao extends MilvusBaseDao {

    public BaiduBgeLargeZhMilvusDao() {
        super(LLM.BAIDU_EMBEDDING_BGE_LARGE_ZH, VectorMetricType.L2);
    }
}
