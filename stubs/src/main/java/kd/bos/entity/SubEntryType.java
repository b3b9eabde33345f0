// Stand-in for the host platform class kd.bos.entity.SubEntryType.
package kd.bos.entity;

/**
 * The type of the rows of an entry inside an entry row.
 */
public class SubEntryType extends EntryType {

    public SubEntryType(String name, String table, String parentColumn) {
        super(name, table, parentColumn);
    }
}
