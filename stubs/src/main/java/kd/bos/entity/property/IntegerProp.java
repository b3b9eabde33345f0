// Stand-in for the host platform class kd.bos.entity.property.IntegerProp.
package kd.bos.entity.property;

/**
 * An integer field.
 */
public class IntegerProp extends FieldProp {

    public IntegerProp(String name, String alias) {
        super(name, alias);
    }

    @Override
    public Object getDefaultValue() {
        return 0;
    }

    @Override
    public Object convert(Object v) {
        Long l = LongProp.toLong(v);
        return l == null ? null : l.intValue();
    }

    @Override
    public String getSqlType() {
        return "INT";
    }
}
