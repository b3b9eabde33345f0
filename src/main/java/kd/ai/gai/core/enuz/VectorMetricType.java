/*
 * Pairs each similarity metric with the lower-case string stored on repo records; parse accepts
 * either that string or the constant name.
 */
package kd.ai.gai.core.enuz;

/**
 * 向量相似度度量方式。The value is what repo records store in metric_type ("l2", "cosine").
 */
public enum VectorMetricType {
    // 欧氏距离
    L2("l2"),
    // 余弦相似度
    COSINE("cosine"),
    ;

    private final String value;

    VectorMetricType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Matches the stored value or the constant name, ignoring case and surrounding blanks. Null,
     * blank or an unknown string gives null, so callers can pick their own default.
     */
    public static VectorMetricType parse(String str) {
        if (str == null) {
            return null;
        }
        String s = str.trim();
        for (VectorMetricType type : values()) {
            // Both comparisons ignore case, so "COSINE", "Cosine" and " cosine " all give COSINE;
            // blank input gives null because no value is empty.
            if (type.value.equalsIgnoreCase(s) || type.name().equalsIgnoreCase(s)) {
                return type;
            }
        }
        return null;
    }
}
