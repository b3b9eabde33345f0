// Stand-in for the host platform class kd.bos.servicehelper.QueryServiceHelper.
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.OrmStore;
import kd.bos.orm.query.QFilter;

/**
 * Flat queries of the store (OrmStore): one row per match (per entry row when an entry field is
 * selected), keyed by the selected fields as written or their aliases ("creator.name", "fid id").
 */
public final class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return query(entityName, selectFields, filters, orderBy, -1);
    }

    /** At most top rows (top <= 0: all). */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        return OrmStore.query(EntityMetadataCache.getDataEntityType(entityName), selectFields, filters, orderBy, 0, top);
    }

    /** The first row, or null. */
    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return OrmStore.count(EntityMetadataCache.getDataEntityType(entityName), filters) > 0;
    }

    /** Whether a row of the entity has this primary key. */
    public static boolean exists(String entityName, Object pk) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        return OrmStore.count(type, new QFilter[] {new QFilter(type.getPrimaryKey().getName(), "=", pk)}) > 0;
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return OrmStore.queryDataSet(EntityMetadataCache.getDataEntityType(entityName), selectFields, filters, orderBy, 0, -1);
    }
}
