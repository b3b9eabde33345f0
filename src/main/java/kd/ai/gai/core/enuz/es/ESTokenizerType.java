/*
 * Pairs each analyzer with the name used in index mappings; getValueOf resolves either that name
 * or the constant name back to a constant.
 */
package kd.ai.gai.core.enuz.es;

/**
 * ES 分词器。getValue is the analyzer name used in the mapping; the constant name (toString) is
 * what repo records store.
 */
public enum ESTokenizerType {
    // 最细粒度切分
    IKMAXWORD("ik_max_word"),
    // 最粗粒度切分
    IKSMART("ik_smart"),
    // ES 标准分词
    STANDARD("standard"),
    ;

    private final String value;

    ESTokenizerType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Accepts the constant name (ignoring case) or the analyzer name. Null or unknown gives null;
     * callers then fall back to IKMAXWORD.
     */
    public static ESTokenizerType getValueOf(String str) {
        if (str == null) {
            return null;
        }
        String s = str.trim();
        for (ESTokenizerType type : values()) {
            // Both sides are compared ignoring case after trimming, so "IKSMART", "ik_smart" and "
            // Ik_Smart " all give IKSMART.
            if (type.name().equalsIgnoreCase(s) || type.value.equalsIgnoreCase(s)) {
                return type;
            }
        }
        return null;
    }
}
