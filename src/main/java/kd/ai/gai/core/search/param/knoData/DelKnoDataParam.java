/*
 * A serializable holder for a schema number and a list of data ids. Values are set through the
 * constructor or the setters and read back by the getters, and toString prints both for logging.
 */
package kd.ai.gai.core.search.param.knoData;

import java.io.Serializable;
import java.util.List;

/**
 * Rows to delete from the knowledge base of a schema, by data id.
 */
public class DelKnoDataParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private String schemaNumber;
    /**
     * Ids are held as Object, so whatever id type the caller uses passes through unchanged. The
     * list is stored by reference as given.
     */
    private List<Object> knoDataIds;

    public DelKnoDataParam() {
    }

    public DelKnoDataParam(String schemaNumber, List<Object> knoDataIds) {
        this.schemaNumber = schemaNumber;
        this.knoDataIds = knoDataIds;
    }

    public String getSchemaNumber() {
        return schemaNumber;
    }

    public void setSchemaNumber(String schemaNumber) {
        this.schemaNumber = schemaNumber;
    }

    public List<Object> getKnoDataIds() {
        return knoDataIds;
    }

    public void setKnoDataIds(List<Object> knoDataIds) {
        this.knoDataIds = knoDataIds;
    }

    @Override
    public String toString() {
        return "DelKnoDataParam{schemaNumber='" + schemaNumber + "', knoDataIds=" + knoDataIds + '}';
    }
}
