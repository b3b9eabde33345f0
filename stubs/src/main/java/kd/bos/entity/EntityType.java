// Stand-in for the host platform class kd.bos.entity.EntityType.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * The type of an entity or of one of its entries; parent is the owning type (null for the
 * entity itself).
 */
public class EntityType extends DynamicObjectType {
    private EntityType parent;

    public EntityType(String name, String table) {
        super(name, table);
    }

    public EntityType getParent() {
        return parent;
    }

    public void setParent(EntityType parent) {
        this.parent = parent;
    }
}
