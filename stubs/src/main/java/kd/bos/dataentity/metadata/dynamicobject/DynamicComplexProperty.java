// Stand-in for the host platform class kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A property referring to one entity of another type (base data); its column holds that
 * entity's primary key.
 */
public abstract class DynamicComplexProperty extends DynamicProperty {

    protected DynamicComplexProperty(String name, String alias) {
        super(name, alias);
    }

    /** The type of the entity referred to. */
    public abstract DynamicObjectType getComplexType();

    /** The referred entity with that primary key, or null when there is none. */
    public abstract DynamicObject loadReference(Object pk);
}
