// Stand-in for the host platform class kd.bos.entity.BasedataEntityType.
package kd.bos.entity;

/**
 * The type of base data (entities declared with "kind": "basedata").
 */
public class BasedataEntityType extends MainEntityType {

    public BasedataEntityType(String name, String table) {
        super(name, table);
    }
}
