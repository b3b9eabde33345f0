// Stand-in for the host platform class kd.bos.entity.property.SubEntryProp.
package kd.bos.entity.property;

import kd.bos.entity.SubEntryType;

/**
 * An entry inside an entry row.
 */
public class SubEntryProp extends EntryProp {

    public SubEntryProp(String name, SubEntryType itemType) {
        super(name, itemType);
    }
}
