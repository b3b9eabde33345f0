/*
 * Maps the numeric suggestion codes of the Yidun check to constants.
 */
package kd.ai.gai.core.trust.sensitive.yidun;

/**
 * 易盾检测结论（suggestion）。
 */
public enum Suggestion {
    /**
     * 通过
     */
    PASS(0),
    /**
     * 嫌疑
     */
    POSSIBLE(1),
    /**
     * 不通过
     */
    NOT_PASS(2);

    private final int value;

    Suggestion(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * An unknown code gives null.
     */
    public static Suggestion parse(int value) {
        // parse(1) gives POSSIBLE; parse(3) gives null, which callers must handle.
        for (Suggestion suggestion : values()) {
            if (suggestion.value == value) {
                return suggestion;
            }
        }
        return null;
    }
}
