// Stand-in for the host platform class kd.bos.entity.property.MulBasedataProp.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * A multiple base data field. Its value is a MulBasedataDynamicObjectCollection whose items hold
 * "pkid" and the referred entity under "fbasedataid"; the link table (alias) has the columns
 * fpkid, the owner's key and fbasedataid.
 */
public class MulBasedataProp extends DynamicCollectionProperty {
    private final String baseEntityId;

    public MulBasedataProp(String name, String linkTable, String baseEntityId, DynamicObjectType itemType) {
        super(name, linkTable, itemType);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    /** Builds the item type of a multiple base data field referring to baseEntityId. */
    public static DynamicObjectType newItemType(String name, String linkTable, String baseEntityId) {
        DynamicObjectType item = new DynamicObjectType(name, linkTable);
        LongProp pk = new LongProp("pkid", "fpkid");
        item.registerProperty(pk);
        item.setPrimaryKey(pk);
        item.registerProperty(new BasedataProp("fbasedataid", "fbasedataid", baseEntityId));
        return item;
    }
}
