/*
 * Wraps the single document type name, and overrides toString to return it so the constant can be
 * concatenated into a request directly.
 */
package kd.ai.gai.core.enuz.es;

/**
 * ES 文档类型。toString gives the type name sent with requests ("_doc", the one type name that ES 7
 * still accepts).
 */
public enum ESIndexType {
    DOC("_doc"),
    ;

    private final String value;

    ESIndexType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
