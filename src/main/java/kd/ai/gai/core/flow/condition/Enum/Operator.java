/*
 * Lists the comparison, containment and emptiness tests a condition row can apply.
 */
package kd.ai.gai.core.flow.condition.Enum;

/**
 * Operators of the condition node rows (stored by constant name, e.g. "GTE"); the symbol is what
 * condition logs show.
 */
public enum Operator {
    /**
     * Rows hold the constant name, so renaming a constant breaks rows stored under the old name.
     */
    EQ("=="),
    NEQ("!="),
    GT(">"),
    GTE(">="),
    LT("<"),
    LTE("<="),
    CONTAINS("contains"),
    NOT_CONTAINS("not contains"),
    IS_EMPTY("is empty"),
    IS_NOT_EMPTY("is not empty");

    private final String symbol;

    Operator(String symbol) {
        this.symbol = symbol;
    }

    public String getSymbol() {
        return symbol;
    }
}
