// Stand-in for the host platform class kd.bos.entity.BillEntityType.
package kd.bos.entity;

/**
 * The type of a bill (entities declared with "kind": "bill", the default).
 */
public class BillEntityType extends MainEntityType {

    public BillEntityType(String name, String table) {
        super(name, table);
    }
}
