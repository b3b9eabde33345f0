/*
 * A plain bean that GaiStructRepoHelper fills from one entry row and keeps, in entry order, in
 * StructRepo's field list.
 */
package kd.ai.gai.core.repo.entity;

import java.io.Serializable;

/**
 * A field of a structured knowledge base (an entry row of gai_struct_repo): the data field that
 * holds it (a field of gai_table_repo / gai_repo_treedata, with its "_tag" twin for the full text),
 * its caption, the field of the source business object it is imported from, and whether it is
 * indexed for vector and keyword search.
 */
public class StructRepoField implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * This is the id of the entry row; it is boxed, so it stays null until it is set.
     */
    private Long id;
    private String fieldName;
    private String fieldCaption;
    private String sourceFieldKey;
    /**
     * These are primitive booleans, so a flag that was never set reads false, meaning not indexed.
     */
    private boolean vectorIndex;
    private boolean fullIndex;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldCaption() {
        return fieldCaption;
    }

    public void setFieldCaption(String fieldCaption) {
        this.fieldCaption = fieldCaption;
    }

    public String getSourceFieldKey() {
        return sourceFieldKey;
    }

    public void setSourceFieldKey(String sourceFieldKey) {
        this.sourceFieldKey = sourceFieldKey;
    }

    public boolean isVectorIndex() {
        return vectorIndex;
    }

    public void setVectorIndex(boolean vectorIndex) {
        this.vectorIndex = vectorIndex;
    }

    public boolean isFullIndex() {
        return fullIndex;
    }

    public void setFullIndex(boolean fullIndex) {
        this.fullIndex = fullIndex;
    }

    @Override
    public String toString() {
        // Leaves out id, so two fields from different rows with the same values print the same.
        return "StructRepoField{fieldName='" + fieldName + "', fieldCaption='" + fieldCaption + "', sourceFieldKey='"
                + sourceFieldKey + "', vectorIndex=" + vectorIndex + ", fullIndex=" + fullIndex + '}';
    }
}
