// Stand-in for the host platform class kd.bos.entity.property.BasedataProp.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.OrmStore;

/**
 * A base data reference: the column holds the referred entity's primary key; the value on a
 * DynamicObject is the referred entity, or its bare id until it is read.
 */
public class BasedataProp extends DynamicComplexProperty {
    private final String baseEntityId;

    public BasedataProp(String name, String alias, String baseEntityId) {
        super(name, alias);
        this.baseEntityId = baseEntityId;
    }

    /** The name of the entity referred to. */
    public String getBaseEntityId() {
        return baseEntityId;
    }

    /** The referred entity's type (an entity missing from the metadata throws). */
    @Override
    public MainEntityType getComplexType() {
        return EntityMetadataCache.getDataEntityType(baseEntityId);
    }

    /** Reads the referred entity; null when there is none or its type is not declared. */
    @Override
    public DynamicObject loadReference(Object pk) {
        MainEntityType t = EntityMetadataCache.all().get(baseEntityId);
        return t == null ? null : OrmStore.loadReference(t, pk);
    }

    /** Whether the referred entity has a text key (a long one when undeclared). */
    private boolean textKey() {
        MainEntityType t = EntityMetadataCache.all().get(baseEntityId);
        return t != null && !(t.getPrimaryKey() instanceof LongProp);
    }

    /** Keeps entities and bare ids as given. */
    @Override
    public Object convert(Object v) {
        return v;
    }

    @Override
    public Object toDb(Object v) {
        Object id = v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
        return textKey() ? id == null ? null : String.valueOf(id) : LongProp.toLong(id);
    }

    @Override
    public String getSqlType() {
        return textKey() ? "VARCHAR" : "BIGINT";
    }
}
