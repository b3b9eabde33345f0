// Stand-in for the host platform class kd.bos.dataentity.entity.DynamicObject.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import com.alibaba.fastjson.JSONAware;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDException;

/**
 * An entity whose properties come from its DynamicObjectType. Values are converted to the
 * property's type when set. A base data property holds the referred entity, or its bare id until
 * read (then the entity is read from the store); "x_id" reads and sets the id of base data x.
 * Reading or setting a property the type lacks throws.
 */
public class DynamicObject implements JSONAware {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private final DataEntityState state = new DataEntityState(this);
    private DynamicObject parent;
    private int resetDepth;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            values.put(p.getName(), initial((DynamicProperty) p));
        }
    }

    private Object initial(DynamicProperty p) {
        if (p instanceof MulBasedataProp) {
            return new MulBasedataDynamicObjectCollection(((ICollectionProperty) p).getItemType(), this);
        }
        if (p instanceof ICollectionProperty) {
            return new DynamicObjectCollection(((ICollectionProperty) p).getItemType(), this);
        }
        return p.getDefaultValue();
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    /** The entity whose entry (or link) row this is; null for a top-level entity. */
    public DynamicObject getParent() {
        return parent;
    }

    void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    public boolean containsProperty(String name) {
        return type.getProperties().get(name) != null;
    }

    public Object getPkValue() {
        ISimpleProperty pk = type.getPrimaryKey();
        if (pk != null) {
            return values.get(pk.getName());
        }
        return containsProperty("id") ? get("id") : null;
    }

    /** Until endResetDirtyFlag, sets do not mark properties changed. */
    public void beginResetDirtyFlag() {
        resetDepth++;
    }

    public void endResetDirtyFlag() {
        resetDepth = Math.max(0, resetDepth - 1);
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public Object get(int index) {
        return get(type.getProperties().get(index).getName());
    }

    public Object get(String name) {
        DynamicProperty p = property(name);
        if (p == null) {
            DynamicProperty base = idOf(name);
            Object v = values.get(base.getName());
            return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
        }
        Object v = values.get(p.getName());
        if (p instanceof DynamicComplexProperty && v != null && !(v instanceof DynamicObject)) {
            DynamicObject ref = ((DynamicComplexProperty) p).loadReference(v);
            if (ref != null) {
                values.put(p.getName(), ref);
            }
            return ref;
        }
        return v;
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    public void set(String name, Object value) {
        DynamicProperty p = property(name);
        if (p == null) {
            p = idOf(name);
        }
        Object old = values.get(p.getName());
        if (old instanceof DynamicObjectCollection && old != value) {
            fill(p, (DynamicObjectCollection) old, value);
        } else {
            values.put(p.getName(), p.convert(value));
        }
        if (resetDepth == 0) {
            state.getDirtyProperties().add(p.getName());
        }
    }

    /** A collection property keeps its collection: its rows are replaced by the given ones. */
    private void fill(DynamicProperty p, DynamicObjectCollection target, Object value) {
        target.clear();
        if (value == null) {
            return;
        }
        Collection<?> items = value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? java.util.Arrays.asList((Object[]) value) : java.util.Collections.singleton(value);
        for (Object item : items) {
            if (item instanceof DynamicObject && ((DynamicObject) item).getDataEntityType() == target.getDynamicObjectType()) {
                target.add((DynamicObject) item);
            } else if (p instanceof MulBasedataProp && item != null) {
                target.addNew().set("fbasedataid", item);
            } else if (item instanceof Map) {
                DynamicObject row = target.addNew();
                ((Map<?, ?>) item).forEach((k, v) -> row.set(String.valueOf(k), v));
            } else {
                throw new KDException("cannot add " + item + " to " + p.getName() + " of " + type.getName());
            }
        }
    }

    private DynamicProperty property(String name) {
        return (DynamicProperty) type.getProperties().get(name);
    }

    /** The base data property named by "<name>_id"; throws when there is none. */
    private DynamicProperty idOf(String name) {
        if (name != null && name.toLowerCase(Locale.ROOT).endsWith("_id")) {
            DynamicProperty base = property(name.substring(0, name.length() - 3));
            if (base instanceof DynamicComplexProperty) {
                return base;
            }
        }
        throw new KDException("entity " + type.getName() + " has no property " + name);
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null || v instanceof String) {
            return (String) v;
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        return String.valueOf(v);
    }

    public long getLong(String name) {
        Long l = LongProp.toLong(get(name));
        return l == null ? 0L : l;
    }

    public long getLong(int index) {
        return getLong(type.getProperties().get(index).getName());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null || "".equals(v)) {
            return BigDecimal.ZERO;
        }
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(String.valueOf(v).trim());
    }

    public Date getDate(String name) {
        return DateTimeProp.toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObject getDynamicObject(int index) {
        return getDynamicObject(type.getProperties().get(index).getName());
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v == null || v instanceof ILocaleString) {
            return (ILocaleString) v;
        }
        return new LocaleString(String.valueOf(v));
    }

    @Override
    public String toString() {
        return type.getName() + "(" + getPkValue() + ")";
    }

    /** The entity as DcJsonSerializer writes it (for fastjson, e.g. the runner's output). */
    @Override
    public String toJSONString() {
        return new DcJsonSerializer(new DynamicObjectSerializationBinder(type)).serializeToString(this, null);
    }
}
