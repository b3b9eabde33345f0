/*
 * Pairs each index field kind with its mapping type name; STRING maps to text, LONG to long.
 */
package kd.ai.gai.core.enuz.es;

/**
 * ES 索引字段的数据类型。getValue is the type name used in the index mapping.
 */
public enum ESDataType {
    LONG("long"),
    STRING("text"),
    ;

    private final String value;

    ESDataType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
