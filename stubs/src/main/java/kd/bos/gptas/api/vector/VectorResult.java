// Stand-in for the host platform class kd.bos.gptas.api.vector.VectorResult: one hit of a vector
// search: the entity row it belongs to, its text, score and how the score is measured ("COSINE":
// higher is closer; otherwise a distance, lower is closer).
package kd.bos.gptas.api.vector;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class VectorResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String entityNumber;
    private Object pkId;
    private String content;
    private float score;
    private String similarityType;
    private Map<String, Object> metadata = new LinkedHashMap<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public float getScore() {
        return score;
    }

    public void setScore(float score) {
        this.score = score;
    }

    public String getSimilarityType() {
        return similarityType;
    }

    public void setSimilarityType(String similarityType) {
        this.similarityType = similarityType;
    }

    public Map<String, Object> getMetadata() {
        return metadata;
    }

    public void setMetadata(Map<String, Object> metadata) {
        this.metadata = metadata;
    }

    @Override
    public String toString() {
        return "VectorResult{" + entityNumber + "#" + pkId + ", score=" + score + ", " + content + "}";
    }
}
