// Stand-in for the host platform class kd.bos.orm.ORM.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

/**
 * Counting and querying entities of the store (OrmStore); the algo keys only name the query.
 */
public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public int count(String algoKey, String entityName, QFilter[] filters) {
        return OrmStore.count(EntityMetadataCache.getDataEntityType(entityName), filters);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBy, 0, -1);
    }

    /** The rows from index from (0-based), at most length of them (length <= 0: all). */
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy,
                                int from, int length) {
        return OrmStore.queryDataSet(EntityMetadataCache.getDataEntityType(entityName), selectFields, filters, orderBy, from, length);
    }

    public long genLongId(String entityName) {
        return ID.genLongId();
    }

    public long[] genLongIds(String entityName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = ID.genLongId();
        }
        return ids;
    }
}
