// Stand-in for the host platform class kd.bos.entity.property.BooleanProp.
package kd.bos.entity.property;

/**
 * A yes/no field, stored as '1' or '0' like the host's tables.
 */
public class BooleanProp extends FieldProp {

    public BooleanProp(String name, String alias) {
        super(name, alias);
    }

    @Override
    public Object getDefaultValue() {
        return Boolean.FALSE;
    }

    @Override
    public Object convert(Object v) {
        if (v == null || v instanceof Boolean) {
            return v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = String.valueOf(v).trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    @Override
    public Object toDb(Object v) {
        Object b = convert(v);
        return b == null ? null : (Boolean) b ? "1" : "0";
    }

    @Override
    public String getSqlType() {
        return "CHAR(1)";
    }
}
