// Stand-in for the host platform class kd.bos.entity.EntryType.
package kd.bos.entity;

/**
 * The type of the rows of an entry: its own table (alias), key "id" and "seq", and the column
 * holding the parent row's key.
 */
public class EntryType extends EntityType {
    private final String parentColumn;

    public EntryType(String name, String table, String parentColumn) {
        super(name, table);
        this.parentColumn = parentColumn;
    }

    /** The column of this entry's table that holds the parent row's key. */
    public String getParentColumn() {
        return parentColumn;
    }
}
