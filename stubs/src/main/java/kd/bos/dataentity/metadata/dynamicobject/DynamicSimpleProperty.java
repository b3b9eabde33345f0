// Stand-in for the host platform class kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ISimpleProperty;

/**
 * A property with a plain value (also the type of the columns of query rows).
 */
public class DynamicSimpleProperty extends DynamicProperty implements ISimpleProperty {

    public DynamicSimpleProperty(String name, String alias) {
        super(name, alias);
    }

    @Override
    public void resetValue(Object dataEntity) {
        ((DynamicObject) dataEntity).set(getName(), getDefaultValue());
    }
}
