// Stand-in for the host platform class kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.ICollectionProperty;

/**
 * A property holding rows of an item type, kept in a table of their own (alias).
 */
public class DynamicCollectionProperty extends DynamicProperty implements ICollectionProperty {
    private final DynamicObjectType itemType;

    public DynamicCollectionProperty(String name, String table, DynamicObjectType itemType) {
        super(name, table);
        this.itemType = itemType;
    }

    @Override
    public DynamicObjectType getItemType() {
        return itemType;
    }
}
