// Stand-in for the host platform class kd.bos.entity.property.VarcharProp.
package kd.bos.entity.property;

/**
 * A text primary key (entities declared with "pk": "text").
 */
public class VarcharProp extends TextProp {

    public VarcharProp(String name, String alias) {
        super(name, alias);
    }

    @Override
    public Object getDefaultValue() {
        return null;
    }
}
