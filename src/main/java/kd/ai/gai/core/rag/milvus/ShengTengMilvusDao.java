/*
 * Pins the base class to the ShengTeng embedding model with the L2 metric, which fixes its
 * collection name.
 */
package kd.ai.gai.core.rag.milvus;

import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.VectorMetricType;

/**
 * Milvus L2 collection of the chunk vectors made by ShengTeng (TEI) embedding.
 */
public class ShengTengMilvusDao extends MilvusBaseDao {

    public ShengTengMilvusDao() {
        super(LLM.SHENGTENG_EMBEDDING, VectorMetricType.L2);
    }
}
