package kd.ai.gai.core.enuz;

/**
 * 向量相似度度量方式。The constant name is the stored value (repo field and schema DTO).
 */
public enum VectorMetricType {
    // 欧氏距离
    L2,
    // 余弦相似度
    COSINE,
    ;

    /**
     * Matches the constant name, ignoring case and surrounding blanks. Null, blank or an unknown
     * name gives null, so callers can pick their own default.
     */
    public static VectorMetricType parse(String str) {
        if (str == null) {
            return null;
        }
        String value = str.trim();
        for (VectorMetricType type : values()) {
            if (type.name().equalsIgnoreCase(value)) {
                return type;
            }
        }
        return null;
    }
}
