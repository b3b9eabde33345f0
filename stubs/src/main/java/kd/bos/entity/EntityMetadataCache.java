// Stand-in for the host platform class kd.bos.entity.EntityMetadataCache.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.exception.KDException;

/**
 * Entity metadata, read once from every "entities.json" on the class path (the module's own,
 * and any a test adds; later files add entities or replace them). The format is told by the
 * file's "_format" key.
 */
public final class EntityMetadataCache {
    private static Map<String, MainEntityType> types;

    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entityName) {
        MainEntityType t = all().get(entityName);
        if (t == null) {
            throw new KDException("no metadata for entity " + entityName + " (add it to entities.json)");
        }
        return t;
    }

    /** The entity's operations, each a map with "key" and "name". */
    public static List<Map<String, Object>> getDataEntityOperate(String entityName) {
        return getDataEntityType(entityName).getOperations();
    }

    /** Every entity of the metadata files, by name. */
    public static synchronized Map<String, MainEntityType> all() {
        // The types come only from class-path entities.json files, built on the first call and
        // kept from then on, whereas the host's cache serves the form metadata designed and
        // deployed on the platform.
        if (types == null) {
            Map<String, MainEntityType> read = new LinkedHashMap<>();
            for (JSONObject file : files()) {
                file.forEach((name, spec) -> {
                    if (!name.startsWith("_")) {
                        read.put(name, entity(name, (JSONObject) spec));
                    }
                });
            }
            types = Collections.unmodifiableMap(read);
        }
        return types;
    }

    private static List<JSONObject> files() {
        List<JSONObject> out = new ArrayList<>();
        try {
            ClassLoader cl = Thread.currentThread().getContextClassLoader() != null
                    ? Thread.currentThread().getContextClassLoader() : EntityMetadataCache.class.getClassLoader();
            Enumeration<URL> urls = cl.getResources("entities.json");
            while (urls.hasMoreElements()) {
                try (InputStream in = urls.nextElement().openStream()) {
                    out.add(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField));
                }
            }
        } catch (IOException e) {
            throw new KDException("cannot read entities.json: " + e.getMessage());
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private static MainEntityType entity(String name, JSONObject spec) {
        String table = spec.getString("table") == null ? "t_" + name : spec.getString("table");
        String kind = spec.getString("kind") == null ? "bill" : spec.getString("kind");
        MainEntityType t = "basedata".equals(kind) ? new BasedataEntityType(name, table)
                : "bill".equals(kind) ? new BillEntityType(name, table) : new MainEntityType(name, table);
        t.setAppId(spec.getString("app"));
        if (spec.getString("route") != null) {
            t.setDBRouteKey(spec.getString("route"));
        }
        if (spec.get("caption") != null) {
            Object c = spec.get("caption");
            t.setDisplayName(c instanceof Map ? LocaleString.fromMap((Map<String, ?>) c) : new LocaleString(String.valueOf(c)));
        }
        JSONArray ops = spec.getJSONArray("operations");
        for (int i = 0; ops != null && i < ops.size(); i++) {
            t.getOperations().add(ops.getJSONObject(i));
        }
        DynamicProperty pk = "text".equals(spec.getString("pk")) ? new VarcharProp("id", "fid") : new LongProp("id", "fid");
        t.registerProperty(pk);
        t.setPrimaryKey((ISimpleProperty) pk);
        fields(t, t, spec.getJSONObject("fields"), 0);
        return t;
    }

    private static void fields(MainEntityType main, EntityType owner, JSONObject fields, int depth) {
        if (fields == null) {
            return;
        }
        fields.forEach((name, spec) -> {
            if (spec instanceof JSONObject) {
                JSONObject e = (JSONObject) spec;
                String table = e.getString("entry") == null ? owner.getAlias() + "_" + name : e.getString("entry");
                String parentCol = e.getString("parent") != null ? e.getString("parent") : depth == 0 ? "fid" : "fentryid";
                String pkCol = e.getString("pk") != null ? e.getString("pk") : depth == 0 ? "fentryid" : "fdetailid";
                EntryType et = depth == 0 ? new EntryType(name, table, parentCol) : new SubEntryType(name, table, parentCol);
                et.setParent(owner);
                LongProp pk = new LongProp("id", pkCol);
                et.registerProperty(pk);
                et.setPrimaryKey(pk);
                et.registerProperty(new IntegerProp("seq", "fseq"));
                fields(main, et, e.getJSONObject("fields"), depth + 1);
                owner.registerProperty(depth == 0 ? new EntryProp(name, et) : new SubEntryProp(name, (SubEntryType) et));
                main.getAllEntities().put(name, et);
            } else {
                owner.registerProperty(field(owner, name, String.valueOf(spec)));
            }
        });
    }

    /** "type[:entity][@column]"; for mulbasedata the @ part names the link table. */
    private static DynamicProperty field(EntityType owner, String name, String spec) {
        String col = null;
        int at = spec.indexOf('@');
        if (at >= 0) {
            col = spec.substring(at + 1).trim();
            spec = spec.substring(0, at);
        }
        String type = spec.trim();
        String ref = null;
        int colon = type.indexOf(':');
        if (colon >= 0) {
            ref = type.substring(colon + 1).trim();
            type = type.substring(0, colon).trim();
        }
        String alias = col != null ? col : "f" + name;
        switch (type) {
            case "text":
                return new TextProp(name, alias);
            case "mltext":
                return new MuliLangTextProp(name, alias);
            case "long":
                return new LongProp(name, alias);
            case "int":
                return new IntegerProp(name, alias);
            case "decimal":
            case "number":
                return new DecimalProp(name, alias);
            case "boolean":
                return new BooleanProp(name, alias);
            case "date":
                return new DateProp(name, alias);
            case "datetime":
                return new DateTimeProp(name, alias);
            case "basedata":
                return new BasedataProp(name, alias, need(ref, name));
            case "group":
                return new GroupProp(name, alias, need(ref, name));
            case "mulbasedata":
                String link = col != null ? col : owner.getAlias() + "_" + name;
                return new MulBasedataProp(name, link, need(ref, name), MulBasedataProp.newItemType(name, link, ref));
            default:
                throw new KDException("entities.json: field " + name + " has unknown type " + type);
        }
    }

    private static String need(String ref, String field) {
        if (ref == null || ref.isEmpty()) {
            throw new KDException("entities.json: field " + field + " names no entity");
        }
        return ref;
    }
}
