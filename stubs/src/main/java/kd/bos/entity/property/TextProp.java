// Stand-in for the host platform class kd.bos.entity.property.TextProp.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * A text field: values are strings, a new entity starts with "".
 */
public class TextProp extends FieldProp {

    public TextProp(String name, String alias) {
        super(name, alias);
    }

    @Override
    public Object getDefaultValue() {
        return "";
    }

    @Override
    public Object convert(Object v) {
        if (v == null || v instanceof String) {
            return v;
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        return String.valueOf(v);
    }

    @Override
    public String getSqlType() {
        return "VARCHAR";
    }
}
