// Stand-in for the host platform class kd.bos.entity.property.FieldProp.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

/**
 * A field of an entity stored in a column of its table.
 */
public abstract class FieldProp extends DynamicSimpleProperty {

    protected FieldProp(String name, String alias) {
        super(name, alias);
    }
}
