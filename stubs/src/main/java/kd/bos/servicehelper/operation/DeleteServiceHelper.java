// Stand-in for the host platform class kd.bos.servicehelper.operation.DeleteServiceHelper.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.OrmStore;
import kd.bos.orm.query.QFilter;

/**
 * Deletes entities of the store (with their entries, links and languages); answers how many.
 */
public final class DeleteServiceHelper {

    private DeleteServiceHelper() {
    }

    public static int delete(String entityName, QFilter[] filters) {
        return OrmStore.delete(EntityMetadataCache.getDataEntityType(entityName), filters);
    }

    public static int delete(IDataEntityType type, Object[] pks) {
        return OrmStore.deleteByPks(EntityMetadataCache.getDataEntityType(type.getName()), pks);
    }
}
