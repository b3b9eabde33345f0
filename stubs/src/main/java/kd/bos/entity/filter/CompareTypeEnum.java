// Stand-in for the host platform enum kd.bos.entity.filter.CompareTypeEnum: the compare types of a
// filter row, by the id a row carries (the ids the module's own enuz.CompareType names, plus 106,
// which the module uses for "not equal" on boolean fields).
package kd.bos.entity.filter;

public enum CompareTypeEnum {
    EQUAL("67", "="),
    NOTEQUAL("83", "!="),
    BOOLNOTEQUAL("106", "!="),
    LIKE("59", "like"),
    NOTLIKE("58", "not like"),
    GREATER("21", ">"),
    LESS("36", "<"),
    GREATEROREQUAL("65", ">="),
    LESSOREQUAL("19", "<="),
    IN("17", "in"),
    BETWEEN("1", "between"),
    ISNULL("isnull", "is null"),
    ISNOTNULL("isnotnull", "is not null");

    private final String id;
    private final String symbol;

    CompareTypeEnum(String id, String symbol) {
        this.id = id;
        this.symbol = symbol;
    }

    public String getId() {
        return id;
    }

    public String getSymbol() {
        return symbol;
    }

    /** The compare type with this id; null when there is none. */
    public static CompareTypeEnum fromId(String id) {
        for (CompareTypeEnum t : values()) {
            if (t.id.equals(id)) {
                return t;
            }
        }
        return null;
    }
}
