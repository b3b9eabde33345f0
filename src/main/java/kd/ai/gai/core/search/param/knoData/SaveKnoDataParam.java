/*
 * Carries a batch of rows for one schema as a list of column keys plus a two-dimensional array,
 * where each inner array is one row whose values line up by position with fieldKeys.
 */
package kd.ai.gai.core.search.param.knoData;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

/**
 * Rows to write into the knowledge base of a schema. fieldKeys names the columns of data and must
 * contain "id"; every other key must be a field of the schema.
 */
public class SaveKnoDataParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private String schemaNumber;
    private List<String> fieldKeys;
    /**
     * data[r][c] is the value of column fieldKeys.get(c) in row r. For example, with fieldKeys
     * [id, title], data[0] = {7, "a"} is one row with id 7.
     */
    private Object[][] data;

    public SaveKnoDataParam() {
    }

    public SaveKnoDataParam(String schemaNumber, List<String> fieldKeys, Object[][] data) {
        this.schemaNumber = schemaNumber;
        this.fieldKeys = fieldKeys;
        this.data = data;
    }

    public String getSchemaNumber() {
        return schemaNumber;
    }

    public void setSchemaNumber(String schemaNumber) {
        this.schemaNumber = schemaNumber;
    }

    public List<String> getFieldKeys() {
        return fieldKeys;
    }

    public void setFieldKeys(List<String> fieldKeys) {
        this.fieldKeys = fieldKeys;
    }

    public Object[][] getData() {
        return data;
    }

    public void setData(Object[][] data) {
        this.data = data;
    }

    @Override
    public String toString() {
        // Shows only the row count and the first row, so a large batch stays short in logs. A null
        // or empty array prints rows=0 and firstRow=[].
        return "SaveKnoDataParam{schemaNumber='" + schemaNumber + "', fieldKeys=" + fieldKeys + ", rows="
                + (data == null ? 0 : data.length) + ", firstRow=" + (data == null || data.length == 0 ? "[]" : Arrays.toString(data[0])) + '}';
    }
}
