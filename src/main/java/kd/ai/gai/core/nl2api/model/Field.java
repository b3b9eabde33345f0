/*
 * Mutable description of one form field, holding its key, its names and type, and whether it is
 * required or sits in an entry. It also keeps enum options, the referenced entity and entry names.
 * Only plain getters and setters are present, with no validation or derived values.
 */
package kd.ai.gai.core.nl2api.model;

import java.util.HashMap;
import java.util.Map;

public class Field {
    private static final long serialVersionUID = 1L;
    /** 字段key */
    private String key;
    /** 字段名称 */
    private String name;
    /** 字段名称 */
    private String fieldName;
    /** 字段类型 */
    private String fieldType;
    /** 是否必填 */
    private Boolean isMust;
    /** 是否分录字段 */
    private Boolean isEntry;
    /** 1. 如果是非分录字段，baseFieldKey和基础单据实体key一样 2. 如果是分录字段，baseFieldKey是以下格式：
     *     分录key.分录字段key*/
    private String baseFieldKey = "";
    /**
     * Maps enum values to their display data. It starts as an empty HashMap, so getEnumKv is
     * non-null until setEnumKv is given null; baseFieldKey likewise starts as an empty string
     * rather than null.
     */
    private Map<String, Object> enumKv = new HashMap<>();

    // 关联实体id
    private String refEntityId;
    // 关联实体名称
    private String refEntityName;
    // 分录字段名称
    private String subEntryName;
    // 分录标识
    private String entryName;
    // 是否生成可切换控件
    private String mul;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /**
     * name and fieldName are separate fields, and setting one leaves the other unchanged.
     */
    public String getName() {
        return name;
    }

    /**
     * Returns a boxed Boolean, so it is null when setMust was never called.
     */
    public Boolean getMust() {
        return isMust;
    }

    public void setMust(Boolean must) {
        isMust = must;
    }

    public void setName(String name) {
        this.name = name;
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

    public String getBaseFieldKey() {
        return baseFieldKey;
    }

    public void setBaseFieldKey(String baseFieldKey) {
        this.baseFieldKey = baseFieldKey;
    }

    public Map<String, Object> getEnumKv() {
        return enumKv;
    }

    public void setEnumKv(Map<String, Object> enumKv) {
        this.enumKv = enumKv;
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
     * Boxed like isMust, so this is null when unset. PlainField uses a primitive that defaults to
     * false.
     */
    public Boolean getEntry() {
        return isEntry;
    }

    public void setEntry(Boolean entry) {
        isEntry = entry;
    }

    public String getSubEntryName() {
        return subEntryName;
    }

    public void setSubEntryName(String subEntryName) {
        this.subEntryName = subEntryName;
    }

    public String getEntryName() {
        return entryName;
    }

    public void setEntryName(String entryName) {
        this.entryName = entryName;
    }

    /**
     * Held as a String, not a boolean, so callers decide which text means on.
     */
    public String getMul() {
        return mul;
    }

    public void setMul(String mul) {
        this.mul = mul;
    }
}
