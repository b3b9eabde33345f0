// Stand-in for the host platform class kd.bos.servicehelper.util.DynamicObjectSerializeUtil.
package kd.bos.servicehelper.util;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * DynamicObjects to JSON text and back: a JSON array of objects with every property (every
 * language of multi-language text; base data by its id under "<name>_id"; entries and links as
 * arrays). deserialize makes new entities of the given type from that text.
 */
public final class DynamicObjectSerializeUtil {

    private DynamicObjectSerializeUtil() {
    }

    public static String serialize(Object[] objs, DynamicObjectType type) {
        JSONArray out = new JSONArray();
        for (Object o : objs) {
            out.add(toJson((DynamicObject) o));
        }
        return JSON.toJSONStringWithDateFormat(out, "yyyy-MM-dd HH:mm:ss.SSS", SerializerFeature.DisableCircularReferenceDetect);
    }

    public static Object[] deserialize(String json, DynamicObjectType type) {
        JSONArray in = JSON.parseArray(json);
        Object[] out = new Object[in.size()];
        for (int i = 0; i < out.length; i++) {
            DynamicObject o = new DynamicObject(type);
            fill(o, in.getJSONObject(i));
            out[i] = o;
        }
        return out;
    }

    private static JSONObject toJson(DynamicObject o) {
        JSONObject j = new JSONObject(true);
        for (IDataEntityProperty p : o.getDataEntityType().getProperties()) {
            if (p instanceof ICollectionProperty) {
                JSONArray rows = new JSONArray();
                for (DynamicObject row : (DynamicObjectCollection) o.get(p.getName())) {
                    rows.add(toJson(row));
                }
                j.put(p.getName(), rows);
            } else if (p instanceof DynamicComplexProperty) {
                j.put(p.getName() + "_id", o.get(p.getName() + "_id"));
            } else {
                j.put(p.getName(), o.get(p.getName()));
            }
        }
        return j;
    }

    private static void fill(DynamicObject o, JSONObject j) {
        for (Map.Entry<String, Object> e : j.entrySet()) {
            IDataEntityProperty p = o.getDataEntityType().getProperties().get(e.getKey());
            if (p instanceof ICollectionProperty && e.getValue() instanceof JSONArray) {
                DynamicObjectCollection rows = o.getDynamicObjectCollection(p.getName());
                for (Object row : (JSONArray) e.getValue()) {
                    fill(rows.addNew(), (JSONObject) row);
                }
            } else if (p != null || e.getKey().endsWith("_id") && o.getDataEntityType().getProperties()
                    .get(e.getKey().substring(0, e.getKey().length() - 3)) instanceof DynamicComplexProperty) {
                o.set(e.getKey(), e.getValue());
            }
        }
    }
}
