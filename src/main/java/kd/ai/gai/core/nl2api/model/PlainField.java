/*
 * Flat description of one field, carrying its id, key, name, type and owning entity key, along
 * with a description and a value-repository flag. It also keeps enum options, the referenced
 * entity and entry names. The class is a plain holder of getters and setters, and its defaults
 * differ from Field: enumKv starts null, and isEntry and enableValueRepo are primitives that
 * default to false.
 */
package kd.ai.gai.core.nl2api.model;

import java.util.Map;

public class PlainField {

    private static final long serialVersionUID = 1L;

    // 字段ID
    private String fieldId;

    // 字段key
    private String fieldKey;

    // 字段名称
    private String fieldName;

    // 字段类型
    private String fieldType;

    // 实体key
    private String entityKey;

    // 是否必填
    private Boolean isMust;

    /**
     * Has no initializer, so unlike Field.enumKv it is null until setEnumKv is called.
     */
    private Map<String, Object> enumKv;

    // 是否启用值库
    private boolean enableValueRepo;

    // 描述
    private String fieldDescription;

    // 关联实体id
    private String refEntityId;

    // 关联实体名称
    private String refEntityName;

    // 是否是子实体字段
    private boolean isEntry;

    // 父字段名称（分录标识）
    private String subEntryName;

    /**
     * Has no comment of its own. It is kept apart from subEntryName, and each has its own getter
     * and setter.
     */
    private String entryName;

    // 是否生成可切换控件
    private String mul;

    public String getEntryName() {
        return entryName;
    }

    public void setEntryName(String entryName) {
        this.entryName = entryName;
    }

    /**
     * Boxed, so this returns null when setMust was never called.
     */
    public Boolean getMust() {
        return isMust;
    }

    public void setMust(Boolean must) {
        isMust = must;
    }

    public String getFieldId() {
        return fieldId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    /**
     * Key of the entity that owns the field, set independently of fieldKey.
     */
    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public Map<String, Object> getEnumKv() {
        return enumKv;
    }

    public void setEnumKv(Map<String, Object> enumKv) {
        this.enumKv = enumKv;
    }

    /**
     * Primitive, so it is false unless set.
     */
    public boolean isEnableValueRepo() {
        return enableValueRepo;
    }

    public void setEnableValueRepo(boolean enableValueRepo) {
        this.enableValueRepo = enableValueRepo;
    }

    public String getFieldDescription() {
        return fieldDescription;
    }

    public void setFieldDescription(String fieldDescription) {
        this.fieldDescription = fieldDescription;
    }

    public String getRefEntityId() {
        return refEntityId;
    }

    public void setRefEntityId(String refEntityId) {
        this.refEntityId = refEntityId;
    }

    public String getRefEntityName() {
        return refEntityName;
    }

    public void setRefEntityName(String refEntityName) {
        this.refEntityName = refEntityName;
    }

    /**
     * Primitive, so it defaults to false. Here the getter is isEntry(), while Field uses
     * getEntry(), which returns a Boolean.
     */
    public boolean isEntry() {
        return isEntry;
    }

    public void setEntry(boolean entry) {
        isEntry = entry;
    }

    public String getSubEntryName() {
        return subEntryName;
    }

    public void setSubEntryName(String subEntryName) {
        this.subEntryName = subEntryName;
    }

    /**
     * Kept as a String, as in Field.
     */
    public String getMul() {
        return mul;
    }

    public void setMul(String mul) {
        this.mul = mul;
    }
}
