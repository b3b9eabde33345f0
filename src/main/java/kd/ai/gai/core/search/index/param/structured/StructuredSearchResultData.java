/*
 * Carries the location and score of a hit as a mutable serialisable bean. Equality and hash code
 * look only at dataId, innerId and propertyKey, so collections treat hits for the same field value
 * as one element even when separate searches found them.
 */
package kd.ai.gai.core.search.index.param.structured;

import java.io.Serializable;
import java.util.Objects;

/**
 * One hit of a keyword or vector search in a structured knowledge base: a field value of a row.
 * innerId is the stored id "dataId_propertyKey". Two hits are equal when they denote the same
 * field value, whatever their scores, so hits of a hybrid search can be deduplicated.
 */
public class StructuredSearchResultData implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long dataId;
    private String innerId;
    private String propertyKey;
    private String propertyName;
    /**
     * Left out of equals and hashCode, so changing it never changes which hash bucket a hit falls
     * in.
     */
    private Float score;

    public StructuredSearchResultData() {
    }

    public StructuredSearchResultData(Long dataId, String innerId, String propertyKey, String propertyName, Float score) {
        this.dataId = dataId;
        this.innerId = innerId;
        this.propertyKey = propertyKey;
        this.propertyName = propertyName;
        this.score = score;
    }

    public Long getDataId() {
        return dataId;
    }

    public void setDataId(Long dataId) {
        this.dataId = dataId;
    }

    public String getInnerId() {
        return innerId;
    }

    public void setInnerId(String innerId) {
        this.innerId = innerId;
    }

    public String getPropertyKey() {
        return propertyKey;
    }

    public void setPropertyKey(String propertyKey) {
        this.propertyKey = propertyKey;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    public Float getScore() {
        return score;
    }

    public void setScore(Float score) {
        this.score = score;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Uses instanceof, so an instance of a subclass can compare equal to one of this class.
        if (!(o instanceof StructuredSearchResultData)) {
            return false;
        }
        StructuredSearchResultData that = (StructuredSearchResultData) o;
        // For example, two hits with dataId 5, innerId "5_name" and key "name" but scores 0.8 and
        // 0.6 are equal, so a HashSet keeps only the one added first; fields that are null on both
        // sides count as equal.
        return Objects.equals(dataId, that.dataId) && Objects.equals(innerId, that.innerId)
                && Objects.equals(propertyKey, that.propertyKey);
    }

    @Override
    public int hashCode() {
        // Built from the same three fields as equals, so equal hits always share a hash code;
        // changing any of them while the hit sits in a hash set leaves it filed under the old
        // hash.
        return Objects.hash(dataId, innerId, propertyKey);
    }

    @Override
    public String toString() {
        // propertyName is left out of the text.
        return "StructuredSearchResultData{dataId=" + dataId + ", innerId='" + innerId + "', propertyKey='"
                + propertyKey + "', score=" + score + '}';
    }
}
