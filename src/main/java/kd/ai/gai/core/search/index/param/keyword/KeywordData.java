/*
 * Builds one keyword index entry from a row id, a field key and the field's name and text, fixing
 * the entry id at construction; all fields are final, so an entry cannot change once made.
 */
package kd.ai.gai.core.search.index.param.keyword;

/**
 * One field value of one data row in a keyword index. Its id is derived from the two parts, the
 * same way as {@link KeywordDataDelParam.DelData}, so a delete finds the row again.
 */
public class KeywordData {

    private final String id;

    private final Long dataId;

    private final String propertyKey;

    private final String propertyName;

    private final String propertyVal;

    /**
     * For example, dataId 5 with key "name" gives id "5_name".
     */
    public KeywordData(Long dataId, String propertyKey, String propertyName, String propertyVal) {
        // A null part would otherwise be formatted as the text "null", giving ids such as
        // "null_name" that no DelData could match, since DelData rejects nulls.
        if (dataId == null) {
            throw new RuntimeException("dataId is not null");
        }
        if (propertyKey == null) {
            throw new RuntimeException("propertyKey is not null");
        }
        // A Long's text never contains "_", so the first underscore always splits the id: "5_a_b"
        // is dataId 5 with key "a_b".
        this.id = String.format("%s_%s", dataId, propertyKey);
        this.dataId = dataId;
        this.propertyKey = propertyKey;
        // Only the two id parts are checked; name and value may be null.
        this.propertyName = propertyName;
        this.propertyVal = propertyVal;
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

    public String getPropertyVal() {
        return propertyVal;
    }

    @Override
    public String toString() {
        // Prints the value's length instead of the value, and 0 when it is null.
        return "KeywordData{id='" + id + "', propertyName='" + propertyName + "', valueLength="
                + (propertyVal == null ? 0 : propertyVal.length()) + '}';
    }
}
