// Stand-in for the host platform class kd.bos.dataentity.entity.CloneUtils.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Deep copies of DynamicObjects: entry and link rows are copied, base data references shared,
 * multi-language values copied. With clearPrimaryKeyValue the copies (rows included) get their
 * default keys, so saving them adds new rows. onlyDbProperty is accepted for the host's form
 * (every property here is stored).
 */
public class CloneUtils {
    private final boolean clearPrimaryKeyValue;

    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    public Object clone(Object dataEntity) {
        DynamicObject source = (DynamicObject) dataEntity;
        return clone(source.getDataEntityType(), source);
    }

    /** A copy typed with dt, holding the source's values of the properties dt has. */
    public Object clone(IDataEntityType dt, Object dataEntity) {
        DynamicObject source = (DynamicObject) dataEntity;
        DynamicObject copy = new DynamicObject((DynamicObjectType) dt);
        copy.beginResetDirtyFlag();
        for (IDataEntityProperty p : dt.getProperties()) {
            if (!source.containsProperty(p.getName())) {
                continue;
            }
            Object v = rawOf(source, p.getName());
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection target = copy.getDynamicObjectCollection(p.getName());
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    target.add((DynamicObject) clone(target.getDynamicObjectType(), row));
                }
            } else if (v instanceof OrmLocaleValue) {
                OrmLocaleValue l = new OrmLocaleValue();
                l.putAll((OrmLocaleValue) v);
                copy.set(p.getName(), l);
            } else {
                copy.set(p.getName(), v);
            }
        }
        if (clearPrimaryKeyValue && dt.getPrimaryKey() != null) {
            dt.getPrimaryKey().resetValue(copy);
        }
        copy.endResetDirtyFlag();
        return copy;
    }

    /** The value; a base data reference missing from the store stays a bare id. */
    private static Object rawOf(DynamicObject source, String name) {
        if (source.getDataEntityType().getProperties().get(name) instanceof DynamicComplexProperty) {
            DynamicObject ref = source.getDynamicObject(name);
            return ref != null ? ref : source.get(name + "_id");
        }
        return source.get(name);
    }
}
