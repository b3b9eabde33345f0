// Stand-in for the host platform class kd.bos.entity.MainEntityType.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

/**
 * The type of a stored entity (a form's data), read from the module's entities.json.
 */
public class MainEntityType extends EntityType {
    private final Map<String, EntityType> allEntities = new LinkedHashMap<>();
    private final List<Map<String, Object>> operations = new ArrayList<>();
    private String appId;
    private String dbRouteKey = "aidb";
    private LocaleString displayName;

    public MainEntityType(String name, String table) {
        super(name, table);
        allEntities.put(name, this);
        displayName = new LocaleString(name);
    }

    /** This type and its entries (sub entries included), by name. */
    public Map<String, EntityType> getAllEntities() {
        return allEntities;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getDBRouteKey() {
        return dbRouteKey;
    }

    public void setDBRouteKey(String dbRouteKey) {
        this.dbRouteKey = dbRouteKey;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    /** The operations of the form: maps with "key" and "name" (language -> text). */
    public List<Map<String, Object>> getOperations() {
        return operations;
    }

    /**
     * The property of that name; a name this type lacks is looked for in its entries, and a
     * dotted path ("entry.field", "basedata.field") is followed. null when there is none.
     */
    @Override
    public DynamicProperty getProperty(String name) {
        return find(this, name);
    }

    private static DynamicProperty find(DynamicObjectType type, String path) {
        if (path == null) {
            return null;
        }
        int dot = path.indexOf('.');
        if (dot > 0) {
            IDataEntityProperty head = type.getProperties().get(path.substring(0, dot));
            String rest = path.substring(dot + 1);
            if (head instanceof EntryProp) {
                return find(((EntryProp) head).getItemType(), rest);
            }
            if (head instanceof BasedataProp) {
                return find(((BasedataProp) head).getComplexType(), rest);
            }
            return null;
        }
        IDataEntityProperty p = type.getProperties().get(path);
        if (p != null) {
            return (DynamicProperty) p;
        }
        for (IDataEntityProperty q : type.getProperties()) {
            if (q instanceof EntryProp) {
                DynamicProperty found = find(((EntryProp) q).getItemType(), path);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
