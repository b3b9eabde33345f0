/*
 * Builds one vector store entry from a row id, a field key, the field's name and its embedding,
 * fixing the entry id at construction. All fields are final, but the vector list itself is kept as
 * the caller's reference.
 */
package kd.ai.gai.core.search.index.param.vector;

import java.util.List;

/**
 * The vector of one field value of one data row. Its id is derived from the two parts, the same
 * way as {@link VectorDataDelParam.DelData}, so a delete finds the row again.
 */
public class VectorData {

    private final String id;

    private final Long dataId;

    private final String propertyKey;

    private final String propertyName;

    private final List<Float> propertyVector;

    /**
     * For example, dataId 5 with key "name" gives id "5_name".
     */
    public VectorData(Long dataId, String propertyKey, String propertyName, List<Float> propertyVector) {
        // A null part would otherwise be formatted as "null", giving ids such as "null_name" that
        // DelData, which rejects nulls, could never produce.
        if (dataId == null) {
            throw new RuntimeException("dataId is not null");
        }
        if (propertyKey == null) {
            throw new RuntimeException("propertyKey is not null");
        }
        // The first underscore always ends the data id, since a Long's text has none: "5_a_b"
        // means dataId 5 and key "a_b".
        this.id = String.format("%s_%s", dataId, propertyKey);
        this.dataId = dataId;
        this.propertyKey = propertyKey;
        this.propertyName = propertyName;
        // Neither copied nor checked; its size is not compared with any collection dimension here.
        this.propertyVector = propertyVector;
    }

    public String getId() {
        return id;
    }

    public Long getDataId() {
        return dataId;
    }

    public String getPropertyKey() {
        return propertyKey;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public List<Float> getPropertyVector() {
        return propertyVector;
    }

    @Override
    public String toString() {
        // Reports the vector's size as dim instead of its values, and 0 for a null vector.
        return "VectorData{id='" + id + "', propertyName='" + propertyName + "', dim="
                + (propertyVector == null ? 0 : propertyVector.size()) + '}';
    }
}
