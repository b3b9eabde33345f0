// Stand-in for the host platform class kd.bos.dataentity.serialization.DcJsonSerializer.
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;

/**
 * Writes a DynamicObject as a map (HashMaps in property order, all the way down) or JSON text:
 * each property by name; base data as a map of the referred entity (null when unset) plus
 * "<name>_id"; entries and multiple base data as lists of maps; multi-language text as an
 * OrmLocaleValue (every language) or, unless full locale values are asked for, the current
 * language's text. Dates are "yyyy-MM-dd HH:mm:ss" in the text.
 */
public class DcJsonSerializer {
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private final DynamicObjectSerializationBinder binder;
    private boolean localeValueFull;

    public DcJsonSerializer(DynamicObjectSerializationBinder binder) {
        this.binder = binder;
    }

    public void setIsLocaleValueFull(boolean full) {
        this.localeValueFull = full;
    }

    public Map<String, Object> serializeToMap(Object dataEntity, Object option) {
        return toMap((DynamicObject) dataEntity, 2);
    }

    public String serializeToString(Object dataEntity, Object option) {
        return JSON.toJSONStringWithDateFormat(serializeToMap(dataEntity, option), DATE_FORMAT,
                SerializerFeature.DisableCircularReferenceDetect, SerializerFeature.WriteMapNullValue);
    }

    /** depth limits how far base data references are followed. */
    private HashMap<String, Object> toMap(DynamicObject o, int depth) {
        HashMap<String, Object> map = new LinkedHashMap<>();
        for (IDataEntityProperty p : o.getDataEntityType().getProperties()) {
            String name = p.getName();
            if (p instanceof ICollectionProperty) {
                List<Object> rows = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) o.get(name)) {
                    rows.add(toMap(row, depth));
                }
                map.put(name, rows);
            } else if (p instanceof DynamicComplexProperty) {
                DynamicObject ref = depth > 0 ? o.getDynamicObject(name) : null;
                map.put(name, ref == null ? null : toMap(ref, depth - 1));
                map.put(name + "_id", o.get(name + "_id"));
            } else {
                Object v = o.get(name);
                if (v instanceof ILocaleString) {
                    if (localeValueFull) {
                        OrmLocaleValue copy = new OrmLocaleValue();
                        copy.putAll((ILocaleString) v);
                        v = copy;
                    } else {
                        v = ((ILocaleString) v).getLocaleValue();
                    }
                }
                map.put(name, v);
            }
        }
        return map;
    }
}
