// Stand-in for the host platform class kd.bos.entity.property.LongProp.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A long integer field (also the usual primary key). Numbers and numeric texts are taken.
 */
public class LongProp extends FieldProp {

    public LongProp(String name, String alias) {
        super(name, alias);
    }

    @Override
    public Object getDefaultValue() {
        return 0L;
    }

    @Override
    public Object convert(Object v) {
        return toLong(v);
    }

    @Override
    public String getSqlType() {
        return "BIGINT";
    }

    /** null stays null; a blank text is 0; an entity gives its primary key. */
    public static Long toLong(Object v) {
        if (v == null || v instanceof Long) {
            return (Long) v;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        String s = String.valueOf(v).trim();
        if (s.isEmpty()) {
            return 0L;
        }
        return s.contains(".") ? new java.math.BigDecimal(s).longValue() : Long.parseLong(s);
    }
}
