// Stand-in for the host platform class kd.bos.list.query.QueryFactory: list queries answered from
// the store. A group's children are the rows of the group entity whose long number starts with
// the parent's long number and is longer than it.
package kd.bos.list.query;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.list.IQuery;
import kd.bos.entity.property.GroupProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class QueryFactory {
    private QueryFactory() {
    }

    public static IQuery createQuery() {
        return QueryFactory::childIds;
    }

    private static List<String> childIds(GroupProp groupProp, String longNumber) {
        List<String> ids = new ArrayList<>();
        if (groupProp == null || longNumber == null || longNumber.isEmpty()) {
            return ids;
        }
        String groupEntity = groupProp.getBaseEntityId();
        for (DynamicObject row : QueryServiceHelper.query(groupEntity, "id,longnumber",
                new QFilter[]{new QFilter("longnumber", "like", longNumber + "%")})) {
            String rowNumber = row.getString("longnumber");
            if (rowNumber != null && rowNumber.length() > longNumber.length()) {
                ids.add(String.valueOf(row.get("id")));
            }
        }
        return ids;
    }
}
