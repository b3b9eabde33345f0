// Stand-in for the host platform class kd.bos.entity.property.EntryProp.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntryType;

/**
 * An entry (rows of their own table, alias) of an entity.
 */
public class EntryProp extends DynamicCollectionProperty {

    public EntryProp(String name, EntryType itemType) {
        super(name, itemType.getAlias(), itemType);
    }

    @Override
    public EntryType getItemType() {
        return (EntryType) super.getItemType();
    }
}
