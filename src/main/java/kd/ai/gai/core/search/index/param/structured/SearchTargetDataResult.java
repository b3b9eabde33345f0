/*
 * Pairs one matched field with its score and the row it belongs to, as a serialisable bean built
 * either in one step through the constructor or field by field through setters.
 */
package kd.ai.gai.core.search.index.param.structured;

import java.io.Serializable;
import java.util.Map;

/**
 * One hit of a target search: the name of the field that matched, its score and the whole row
 * (keyed by field names).
 */
public class SearchTargetDataResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private String fieldName;
    /**
     * A wrapper type, so a result may carry no score at all.
     */
    private Float score;
    /**
     * Kept as the map passed in, so changes made through getRowData or by its creator are seen by
     * every holder.
     */
    private Map<String, Object> rowData;

    public SearchTargetDataResult() {
    }

    public SearchTargetDataResult(String fieldName, Float score, Map<String, Object> rowData) {
        this.fieldName = fieldName;
        this.score = score;
        this.rowData = rowData;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public Float getScore() {
        return score;
    }

    public void setScore(Float score) {
        this.score = score;
    }

    public Map<String, Object> getRowData() {
        return rowData;
    }

    public void setRowData(Map<String, Object> rowData) {
        this.rowData = rowData;
    }

    @Override
    public String toString() {
        // Prints the whole row, so output size grows with the number and length of its fields.
        return "SearchTargetDataResult{fieldName='" + fieldName + "', score=" + score + ", rowData=" + rowData + '}';
    }
}
