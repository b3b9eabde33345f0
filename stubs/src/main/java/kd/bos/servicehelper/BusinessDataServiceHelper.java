// Stand-in for the host platform class kd.bos.servicehelper.BusinessDataServiceHelper.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.orm.OrmStore;
import kd.bos.orm.query.QFilter;

/**
 * Loads entities from the store (OrmStore): whole entities whose rows match; selectFields are
 * checked against the metadata. The "FromCache" forms read the store too (always current).
 * A missing single entity is null.
 */
public final class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters) {
        return load(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return load(entityName, selectFields, filters, orderBy, -1);
    }

    /** At most top entities (top <= 0: all). */
    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        return OrmStore.load(EntityMetadataCache.getDataEntityType(entityName), selectFields, filters, orderBy, top);
    }

    public static DynamicObject[] load(Object[] pks, IDataEntityType type) {
        return OrmStore.loadByPks(main(type), pks);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return OrmStore.loadReference(EntityMetadataCache.getDataEntityType(entityName), pk);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectFields) {
        // The selectFields argument is ignored in this stub, so the whole entity is loaded,
        // whereas the host loads only the named fields.
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return OrmStore.loadReference(main(type), pk);
    }

    /** The first entity matching the filters, or null. */
    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    public static DynamicObject loadSingle(String entityName, String selectFields, QFilter[] filters) {
        DynamicObject[] found = load(entityName, selectFields, filters, null, 1);
        return found.length == 0 ? null : found[0];
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, filters);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectFields, QFilter[] filters) {
        return loadSingle(entityName, selectFields, filters);
    }

    /** Entities by key, key -> entity in the keys' order. */
    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        return byKey(OrmStore.loadByPks(EntityMetadataCache.getDataEntityType(entityName), pks));
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        return byKey(OrmStore.loadByPks(main(type), pks));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return loadFromCache(entityName, null, filters, null);
    }

    public static Map<Object, DynamicObject> loadFromCache(DynamicObjectType type, QFilter[] filters) {
        return byKey(OrmStore.load(main(type), null, filters, null, -1));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectFields, QFilter[] filters) {
        return loadFromCache(entityName, selectFields, filters, null);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return byKey(load(entityName, selectFields, filters, orderBy, -1));
    }

    private static Map<Object, DynamicObject> byKey(DynamicObject[] objs) {
        Map<Object, DynamicObject> out = new LinkedHashMap<>();
        for (DynamicObject o : objs) {
            out.put(o.getPkValue(), o);
        }
        return out;
    }

    private static MainEntityType main(IDataEntityType type) {
        if (type instanceof MainEntityType) {
            return (MainEntityType) type;
        }
        if (type == null) {
            throw new KDException("no entity type given");
        }
        return EntityMetadataCache.getDataEntityType(type.getName());
    }
}
