// Stand-in for the host platform interface kd.bos.entity.list.IQuery: list queries over base data.
package kd.bos.entity.list;

import java.util.List;

import kd.bos.entity.property.GroupProp;

public interface IQuery {
    /** Ids (as text) of every group below the group with this long number, deeper levels included. */
    List<String> getChildsId(GroupProp groupProp, String longNumber);
}
