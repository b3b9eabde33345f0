// Stand-in for the host platform class kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/**
 * A type of DynamicObject: name, table (alias), properties (names match ignoring case) and the
 * primary key property.
 */
public class DynamicObjectType implements IDataEntityType {
    private final String name;
    private String alias;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private final Map<String, DynamicProperty> byName = new HashMap<>();
    private ISimpleProperty primaryKey;

    public DynamicObjectType(String name) {
        this(name, null);
    }

    public DynamicObjectType(String name, String alias) {
        this.name = name;
        this.alias = alias;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    @Override
    public ISimpleProperty getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(ISimpleProperty primaryKey) {
        this.primaryKey = primaryKey;
    }

    /** The property of that name, or null. */
    public DynamicProperty getProperty(String propertyName) {
        return propertyName == null ? null : byName.get(propertyName.toLowerCase(Locale.ROOT));
    }

    public DynamicProperty registerProperty(DynamicProperty property) {
        IDataEntityProperty old = byName.put(property.getName().toLowerCase(Locale.ROOT), property);
        if (old != null) {
            properties.remove(old);
        }
        properties.add(property);
        return property;
    }

    @Override
    public String toString() {
        return name;
    }
}
