// Stand-in for the host platform class kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * A property of a DynamicObjectType: its name, its column (alias) and how its values are
 * converted when set, read from the store and written to it. The base class keeps values as given.
 */
public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private final String alias;

    public DynamicProperty(String name, String alias) {
        this.name = name;
        this.alias = alias;
    }

    @Override
    public String getName() {
        return name;
    }

    /** The column that holds the value; null for a property stored elsewhere. */
    @Override
    public String getAlias() {
        return alias;
    }

    /** The value a new entity starts with. */
    public Object getDefaultValue() {
        return null;
    }

    /** The value as stored on a DynamicObject when set to v. */
    public Object convert(Object v) {
        return v;
    }

    /** The value read from a column (null columns give the default value). */
    public Object fromDb(Object v) {
        return v == null ? getDefaultValue() : convert(v);
    }

    /** The value written to the column. */
    public Object toDb(Object v) {
        return v;
    }

    /** The SQL column type; null when the property has no column of its own. */
    public String getSqlType() {
        return null;
    }

    @Override
    public String toString() {
        return name;
    }
}
