// Stand-in for the host platform class kd.bos.gptas.api.km.split.SplitConfig: how an entity's data
// is split and embedded for knowledge search (the embedding model number).
package kd.bos.gptas.api.km.split;

import java.io.Serializable;

public class SplitConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    private String entityNumber;
    private String dynamicEmbeddingModel;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getDynamicEmbeddingModel() {
        return dynamicEmbeddingModel;
    }

    public void setDynamicEmbeddingModel(String dynamicEmbeddingModel) {
        this.dynamicEmbeddingModel = dynamicEmbeddingModel;
    }
}
