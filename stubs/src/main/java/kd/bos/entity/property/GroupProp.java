// Stand-in for the host platform class kd.bos.entity.property.GroupProp.
package kd.bos.entity.property;

/**
 * A reference to a group (a tree-shaped base data entity), declared as "group:<entity>".
 */
public class GroupProp extends BasedataProp {

    public GroupProp(String name, String alias, String baseEntityId) {
        super(name, alias, baseEntityId);
    }
}
