// Stand-in for the host platform class kd.bos.entity.BasedataEntityType.
package kd.bos.entity;

/**
 * The type of base data (entities declared with "kind": "basedata"); as on the host, a kind of bill type.
 */
public class BasedataEntityType extends BillEntityType {

    public BasedataEntityType(String name, String table) {
        super(name, table);
    }
}
