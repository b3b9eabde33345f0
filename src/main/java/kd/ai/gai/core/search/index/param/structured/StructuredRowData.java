/*
 * Bundles the repo type with the rows a structured search found, as a serialisable bean with no
 * checks; the list is stored and returned as the same reference.
 */
package kd.ai.gai.core.search.index.param.structured;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Rows found by a structured search. type is the repo type ("level" or "table"); each row is keyed
 * by field names plus "id".
 */
public class StructuredRowData implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A plain string; nothing here restricts it to the two values named above.
     */
    private String type;
    /**
     * Null until set when the no-argument constructor is used.
     */
    private List<Map<String, Object>> dataList;

    public StructuredRowData() {
    }

    public StructuredRowData(String type, List<Map<String, Object>> dataList) {
        this.type = type;
        this.dataList = dataList;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<Map<String, Object>> getDataList() {
        return dataList;
    }

    public void setDataList(List<Map<String, Object>> dataList) {
        this.dataList = dataList;
    }

    @Override
    public String toString() {
        // Prints every row in full.
        return "StructuredRowData{type='" + type + "', dataList=" + dataList + '}';
    }
}
