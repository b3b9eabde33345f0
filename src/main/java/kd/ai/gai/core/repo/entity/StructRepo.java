/*
 * Holds a structured knowledge base as read from its form, with its field definitions as a list of
 * StructRepoField. The list is never null: it starts empty, and setFields turns null into an empty
 * list, so callers can iterate it without a check.
 */
package kd.ai.gai.core.repo.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * A structured knowledge base (gai_struct_repo): its type (RepoConstant.RepoType: "level" or
 * "table"), the business object its data can be imported from, and its fields.
 */
public class StructRepo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    /**
     * Stored as read, with no change of case and no validation.
     */
    private String repoType;
    private String sourceBizObjectNumber;
    /**
     * This is a localized string, unlike name, so the business object's name can differ per
     * language.
     */
    private ILocaleString sourceBizObjectName;
    private List<StructRepoField> fields = new ArrayList<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRepoType() {
        return repoType;
    }

    public void setRepoType(String repoType) {
        this.repoType = repoType;
    }

    public String getSourceBizObjectNumber() {
        return sourceBizObjectNumber;
    }

    public void setSourceBizObjectNumber(String sourceBizObjectNumber) {
        this.sourceBizObjectNumber = sourceBizObjectNumber;
    }

    public ILocaleString getSourceBizObjectName() {
        return sourceBizObjectName;
    }

    public void setSourceBizObjectName(ILocaleString sourceBizObjectName) {
        this.sourceBizObjectName = sourceBizObjectName;
    }

    /**
     * Returns the live list, not a copy, so adding to it changes this repo.
     */
    public List<StructRepoField> getFields() {
        return fields;
    }

    public void setFields(List<StructRepoField> fields) {
        // A non-null list is kept by reference, so later changes the caller makes to it show
        // through.
        this.fields = fields == null ? new ArrayList<>() : fields;
    }

    @Override
    public String toString() {
        // Leaves out name and the business object name; fields print through
        // StructRepoField.toString.
        return "StructRepo{id=" + id + ", number='" + number + "', repoType='" + repoType + "', sourceBizObjectNumber='"
                + sourceBizObjectNumber + "', fields=" + fields + '}';
    }
}
