/*
 * Carries a schema number and the field definitions to add to it. It reuses
 * SaveKnoSchemaParam.SchemaFieldInfo as the field type, so added fields have the same shape and
 * equality as fields in a full schema save.
 */
package kd.ai.gai.core.search.param.schema;

import java.io.Serializable;
import java.util.List;

/**
 * Fields to add to the schema with this number.
 */
public class AddFieldParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private String schemaNumber;
    /**
     * Stored by reference as given; a null or empty list is accepted here without any check.
     */
    private List<SaveKnoSchemaParam.SchemaFieldInfo> fields;

    public AddFieldParam() {
    }

    public AddFieldParam(String schemaNumber, List<SaveKnoSchemaParam.SchemaFieldInfo> fields) {
        this.schemaNumber = schemaNumber;
        this.fields = fields;
    }

    public String getSchemaNumber() {
        return schemaNumber;
    }

    public void setSchemaNumber(String schemaNumber) {
        this.schemaNumber = schemaNumber;
    }

    public List<SaveKnoSchemaParam.SchemaFieldInfo> getFields() {
        return fields;
    }

    public void setFields(List<SaveKnoSchemaParam.SchemaFieldInfo> fields) {
        this.fields = fields;
    }

    @Override
    public String toString() {
        return "AddFieldParam{schemaNumber='" + schemaNumber + "', fields=" + fields + '}';
    }
}
