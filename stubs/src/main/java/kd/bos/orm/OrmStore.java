// Part of the host stand-in (no host counterpart): the ORM behind BusinessDataServiceHelper,
// QueryServiceHelper, SaveServiceHelper, DeleteServiceHelper and ORM, on the tables of HostStore.
package kd.bos.orm;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.HostStore;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

/**
 * Entities in their tables. Field paths (in select lists, filters and order lists) are a field
 * of the entity ("name", "id", "creator" = its id, "creator_id"), a field of a base data it refers
 * to ("creator.name"), of an entry ("entryentity.stepid", or just "stepid"), of a base data of an
 * entry ("entryentity.label.name"), or of a multiple base data ("app.fbasedataid" = the referred
 * id, "app.name"). A column name is taken for its field ("fid" = "id").
 *
 * Loading reads whole entities (all fields, entries, links and languages) whose rows match the
 * filters, so an entity loaded with a few fields saves back unchanged; a filter on an entry field
 * picks the entities having such a row. Saving inserts entities without a key (giving them one),
 * updates the changed fields of those read from the store (all fields of others), rewrites
 * their links and languages, and inserts, updates or deletes entry rows to match the entity.
 */
public final class OrmStore {
    private static final ErrorCode STORE_ERROR = new ErrorCode("host.orm", "store: %s");
    private static final int CHUNK = 500;

    private OrmStore() {
    }

    // ---------------------------------------------------------------- reading

    /** Entities matching the filters, ordered (entry fields order the entry rows), at most top (top <= 0: all). */
    public static DynamicObject[] load(MainEntityType t, String fields, QFilter[] filters, String orderBy, int top) {
        if (fields != null) {
            Select check = new Select(t, "m");
            for (String[] item : items(fields)) {
                check.resolve(item[0]);
            }
        }
        List<String[]> entryOrders = new ArrayList<>();
        List<Object> ids = run(c -> ids(c, t, filters, orderBy, top, entryOrders));
        DynamicObject[] out = read(t, ids);
        for (String[] o : entryOrders) {
            sortEntries(out, o[0], "desc".equals(o[1]));
        }
        return out;
    }

    /** Entities by key, in the keys' order; missing keys are skipped. */
    public static DynamicObject[] loadByPks(MainEntityType t, Object[] pks) {
        List<Object> ids = new ArrayList<>();
        for (Object pk : pks == null ? new Object[0] : pks) {
            Object k = key(t, pk instanceof DynamicObject ? ((DynamicObject) pk).getPkValue() : pk);
            if (k != null && !ids.contains(k)) {
                ids.add(k);
            }
        }
        return read(t, ids);
    }

    /** The entity with that key, or null. */
    public static DynamicObject loadReference(MainEntityType t, Object pk) {
        if (unset(pk)) {
            return null;
        }
        DynamicObject[] found = loadByPks(t, new Object[]{pk});
        return found.length == 0 ? null : found[0];
    }

    /**
     * Flat rows of the selected fields (one per entry row when an entry field is selected), each
     * keyed by the field as written or its alias ("fid id", "name as n").
     */
    public static DynamicObjectCollection query(MainEntityType t, String fields, QFilter[] filters, String orderBy, int from, int top) {
        List<String> keys = new ArrayList<>();
        List<Map<String, Object>> rows = flat(t, fields, filters, orderBy, from, top, keys);
        DynamicObjectType rowType = new DynamicObjectType(t.getName());
        for (String k : keys) {
            DynamicSimpleProperty p = new DynamicSimpleProperty(k, null);
            rowType.registerProperty(p);
            if ("id".equalsIgnoreCase(k)) {
                rowType.setPrimaryKey(p);
            }
        }
        DynamicObjectCollection out = new DynamicObjectCollection(rowType, null);
        for (Map<String, Object> r : rows) {
            DynamicObject o = new DynamicObject(rowType);
            o.beginResetDirtyFlag();
            r.forEach(o::set);
            o.endResetDirtyFlag();
            out.add(o);
        }
        return out;
    }

    public static DataSet queryDataSet(MainEntityType t, String fields, QFilter[] filters, String orderBy, int from, int top) {
        List<String> keys = new ArrayList<>();
        List<Map<String, Object>> rows = flat(t, fields, filters, orderBy, from, top, keys);
        return new DataSet(keys, rows);
    }

    /** The number of entities matching the filters. */
    public static int count(MainEntityType t, QFilter[] filters) {
        return run(c -> {
            Select s = new Select(t, "i");
            String where = s.where(filters);
            Object n = HostStore.rows(c, "SELECT COUNT(DISTINCT i." + pkCol(t) + ") AS n FROM " + t.getAlias() + " i"
                    + s.joins + " WHERE " + where, s.params).get(0).get("n");
            return ((Number) n).intValue();
        });
    }

    private static List<Map<String, Object>> flat(MainEntityType t, String fields, QFilter[] filters, String orderBy,
                                                  int from, int top, List<String> keys) {
        return run(c -> {
            Select s = new Select(t, "m");
            List<Col> cols = new ArrayList<>();
            StringBuilder sql = new StringBuilder("SELECT ");
            for (String[] item : items(fields == null || fields.trim().isEmpty() ? "id" : fields)) {
                Col col = s.resolve(item[0]);
                sql.append(cols.isEmpty() ? "" : ", ").append(col.expr).append(" AS c").append(cols.size());
                cols.add(col);
                keys.add(item[1]);
            }
            String where = s.where(filters);
            StringBuilder order = new StringBuilder();
            for (String[] o : orders(orderBy)) {
                order.append(order.length() == 0 ? " ORDER BY " : ", ").append(s.resolve(o[0]).expr).append(' ').append(o[1]);
            }
            sql.append(" FROM ").append(t.getAlias()).append(" m").append(s.joins).append(" WHERE ").append(where).append(order);
            sql.append(page(from, top));
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> raw : HostStore.rows(c, sql.toString(), s.params)) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 0; i < cols.size(); i++) {
                    row.put(keys.get(i), cols.get(i).value(raw.get("c" + i)));
                }
                out.add(row);
            }
            return out;
        });
    }

    private static List<Object> ids(Connection c, MainEntityType t, QFilter[] filters, String orderBy, int top,
                                    List<String[]> entryOrders) throws SQLException {
        String pk = pkCol(t);
        Select outer = new Select(t, "m");
        StringBuilder order = new StringBuilder();
        for (String[] o : orders(orderBy)) {
            if (new Select(t, "m").resolve(o[0]).many) {
                entryOrders.add(o);
            } else {
                order.append(order.length() == 0 ? " ORDER BY " : ", ").append(outer.resolve(o[0]).expr).append(' ').append(o[1]);
            }
        }
        order.append(order.length() == 0 ? " ORDER BY m." : ", m.").append(pk);
        StringBuilder sql = new StringBuilder("SELECT m.").append(pk).append(" AS k FROM ").append(t.getAlias()).append(" m").append(outer.joins);
        List<Object> params = new ArrayList<>(outer.params);
        if (hasAny(filters)) {
            Select inner = new Select(t, "i");
            String where = inner.where(filters);
            sql.append(" WHERE m.").append(pk).append(" IN (SELECT i.").append(pk).append(" FROM ").append(t.getAlias())
                    .append(" i").append(inner.joins).append(" WHERE ").append(where).append(')');
            params.addAll(inner.params);
        }
        sql.append(order).append(page(0, top));
        List<Object> ids = new ArrayList<>();
        for (Map<String, Object> r : HostStore.rows(c, sql.toString(), params)) {
            ids.add(r.get("k"));
        }
        return ids;
    }

    /** Whole entities by key, in the keys' order. */
    private static DynamicObject[] read(MainEntityType t, List<Object> ids) {
        if (ids.isEmpty()) {
            return new DynamicObject[0];
        }
        Map<Object, DynamicObject> byKey = run(c -> readRows(c, t, pkCol(t), ids, null));
        List<DynamicObject> out = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject o = byKey.get(id);
            if (o != null) {
                out.add(o);
            }
        }
        return out.toArray(new DynamicObject[0]);
    }

    /** Rows of type t whose keyCol is one of keys: row -> keyCol value, with their languages, links and entries. */
    private static Map<Object, DynamicObject> readRows(Connection c, EntityType t, String keyCol, Collection<?> keys,
                                                      Map<DynamicObject, Object> parentOf) throws SQLException {
        String pk = pkCol(t);
        Map<Object, DynamicObject> byPk = new LinkedHashMap<>();
        String order = t instanceof EntryType ? " ORDER BY fseq, " + pk : "";
        for (List<?> chunk : chunks(keys)) {
            for (Map<String, Object> r : HostStore.rows(c, "SELECT * FROM " + t.getAlias() + " WHERE " + keyCol + " IN ("
                    + marks(chunk.size()) + ")" + order, chunk)) {
                DynamicObject o = new DynamicObject(t);
                o.beginResetDirtyFlag();
                for (DynamicProperty p : columns(t, true)) {
                    o.set(p.getName(), p.fromDb(r.get(p.getAlias().toLowerCase(Locale.ROOT))));
                }
                o.endResetDirtyFlag();
                o.getDataEntityState().setFromDatabase(true);
                byPk.put(o.getPkValue(), o);
                if (parentOf != null) {
                    parentOf.put(o, r.get(keyCol.toLowerCase(Locale.ROOT)));
                }
            }
        }
        if (byPk.isEmpty()) {
            return byPk;
        }
        List<Object> pks = new ArrayList<>(byPk.keySet());
        if (!multiLang(t).isEmpty()) {
            for (List<?> chunk : chunks(pks)) {
                for (Map<String, Object> r : HostStore.rows(c, "SELECT * FROM " + t.getAlias() + "_l WHERE " + pk + " IN ("
                        + marks(chunk.size()) + ") ORDER BY fpkid", chunk)) {
                    DynamicObject o = byPk.get(r.get(pk.toLowerCase(Locale.ROOT)));
                    for (DynamicProperty p : multiLang(t)) {
                        Object text = r.get(p.getAlias().toLowerCase(Locale.ROOT));
                        ((OrmLocaleValue) o.get(p.getName())).setItem(String.valueOf(r.get("flocaleid")), text == null ? null : String.valueOf(text));
                    }
                }
            }
        }
        for (IDataEntityProperty ip : t.getProperties()) {
            if (ip instanceof MulBasedataProp) {
                for (List<?> chunk : chunks(pks)) {
                    for (Map<String, Object> r : HostStore.rows(c, "SELECT * FROM " + ip.getAlias() + " WHERE " + pk + " IN ("
                            + marks(chunk.size()) + ") ORDER BY fpkid", chunk)) {
                        DynamicObjectCollection links = byPk.get(r.get(pk.toLowerCase(Locale.ROOT))).getDynamicObjectCollection(ip.getName());
                        DynamicObject link = new DynamicObject(links.getDynamicObjectType());
                        link.beginResetDirtyFlag();
                        link.set("pkid", r.get("fpkid"));
                        link.set("fbasedataid", r.get("fbasedataid"));
                        link.endResetDirtyFlag();
                        link.getDataEntityState().setFromDatabase(true);
                        links.add(link);
                    }
                }
            } else if (ip instanceof EntryProp) {
                EntryType et = ((EntryProp) ip).getItemType();
                Map<DynamicObject, Object> parents = new LinkedHashMap<>();
                readRows(c, et, et.getParentColumn(), pks, parents);
                parents.forEach((row, parentKey) -> byPk.get(parentKey).getDynamicObjectCollection(ip.getName()).add(row));
            }
        }
        return byPk;
    }

    private static void sortEntries(DynamicObject[] objs, String path, boolean desc) {
        String[] segs = path.split("\\.");
        for (DynamicObject o : objs) {
            if (segs.length == 2 && o.getDataEntityType().getProperties().get(segs[0]) instanceof EntryProp) {
                Comparator<DynamicObject> byField = Comparator.comparing(r -> comparable(r.get(segs[1])),
                        Comparator.nullsFirst(Comparator.naturalOrder()));
                o.getDynamicObjectCollection(segs[0]).sort(desc ? byField.reversed() : byField);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Comparable<Object> comparable(Object v) {
        return v instanceof Comparable ? (Comparable<Object>) v : v == null ? null : (Comparable<Object>) (Object) String.valueOf(v);
    }

    // ---------------------------------------------------------------- writing

    /** Saves the entities (each must be of an entity of entities.json); answers them, keys set. */
    public static Object[] save(DynamicObject[] objs) {
        run(c -> {
            c.setAutoCommit(false);
            try {
                for (DynamicObject o : objs) {
                    if (!(o.getDataEntityType() instanceof MainEntityType)) {
                        throw new KDException("cannot save " + o + ": not an entity of entities.json");
                    }
                    saveRow(c, (EntityType) o.getDataEntityType(), o, null, 0);
                }
                c.commit();
            } catch (SQLException | RuntimeException e) {
                c.rollback();
                throw e;
            }
            return null;
        });
        for (DynamicObject o : objs) {
            markSaved(o);
        }
        return objs;
    }

    private static void saveRow(Connection c, EntityType t, DynamicObject o, Object parentKey, int seq) throws SQLException {
        ISimpleProperty pkProp = t.getPrimaryKey();
        String pk = pkProp.getAlias();
        Object key = o.getPkValue();
        boolean fresh = unset(key);
        if (fresh) {
            key = pkProp instanceof LongProp ? (Object) ID.genLongId() : String.valueOf(ID.genLongId());
        }
        o.beginResetDirtyFlag();
        if (fresh) {
            o.set(pkProp.getName(), key);
        }
        if (t instanceof EntryType) {
            o.set("seq", seq);
        }
        o.endResetDirtyFlag();
        boolean exists = !fresh && !HostStore.rows(c, "SELECT " + pk + " FROM " + t.getAlias() + " WHERE " + pk + " = ?",
                Collections.singletonList(key)).isEmpty();
        List<String> cols = new ArrayList<>();
        List<Object> vals = new ArrayList<>();
        if (t instanceof MainEntityType) {
            // The host's save stamps the creation and modification times of a bill.
            java.sql.Timestamp now = new java.sql.Timestamp(System.currentTimeMillis());
            if (t.getProperties().containsKey("modifytime")) {
                o.set("modifytime", now);
            }
            if (!exists && t.getProperties().containsKey("createtime") && o.get("createtime") == null) {
                o.set("createtime", now);
            }
        }
        Set<String> dirty = o.getDataEntityState().getDirtyProperties();
        // A row that exists is updated with the fields that were set on the object: all of them
        // when it was read from the store and changed, only those set when it was built anew.
        boolean all = !exists;
        boolean partial = exists && !o.getDataEntityState().getFromDatabase();
        for (DynamicProperty p : columns(t, false)) {
            if (all || dirty.contains(p.getName()) || p instanceof MuliLangTextProp && !partial || "seq".equals(p.getName()) && t instanceof EntryType) {
                cols.add(p.getAlias());
                vals.add(p.toDb(p instanceof DynamicComplexProperty ? o.get(p.getName() + "_id") : o.get(p.getName())));
            }
        }
        if (t instanceof EntryType) {
            cols.add(((EntryType) t).getParentColumn());
            vals.add(parentKey);
        }
        if (exists) {
            if (!cols.isEmpty()) {
                vals.add(key);
                HostStore.update(c, "UPDATE " + t.getAlias() + " SET " + String.join(" = ?, ", cols) + " = ? WHERE " + pk + " = ?", vals);
            }
        } else {
            cols.add(0, pk);
            vals.add(0, key);
            HostStore.update(c, "INSERT INTO " + t.getAlias() + " (" + String.join(", ", cols) + ") VALUES (" + marks(cols.size()) + ")", vals);
        }
        if (!partial || multiLang(t).stream().anyMatch(p -> dirty.contains(p.getName()))) {
            saveLanguages(c, t, o, key);
        }
        for (IDataEntityProperty ip : t.getProperties()) {
            if (partial && !dirty.contains(ip.getName()) && (ip instanceof MulBasedataProp || ip instanceof EntryProp)
                    && o.getDynamicObjectCollection(ip.getName()).isEmpty()) {
                continue;
            }
            if (ip instanceof MulBasedataProp) {
                HostStore.update(c, "DELETE FROM " + ip.getAlias() + " WHERE " + pk + " = ?", Collections.singletonList(key));
                for (DynamicObject link : o.getDynamicObjectCollection(ip.getName())) {
                    if (unset(link.getPkValue())) {
                        link.beginResetDirtyFlag();
                        link.set("pkid", ID.genLongId());
                        link.endResetDirtyFlag();
                    }
                    HostStore.update(c, "INSERT INTO " + ip.getAlias() + " (fpkid, " + pk + ", fbasedataid) VALUES (?, ?, ?)",
                            Arrays.asList(link.getPkValue(), key, link.getDataEntityType().getProperty("fbasedataid")
                                    .toDb(link.get("fbasedataid_id"))));
                }
            } else if (ip instanceof EntryProp) {
                EntryType et = ((EntryProp) ip).getItemType();
                DynamicObjectCollection rows = o.getDynamicObjectCollection(ip.getName());
                Set<Object> kept = new HashSet<>();
                rows.forEach(r -> kept.add(r.getPkValue()));
                List<Object> gone = new ArrayList<>();
                for (Map<String, Object> r : HostStore.rows(c, "SELECT " + pkCol(et) + " AS k FROM " + et.getAlias() + " WHERE "
                        + et.getParentColumn() + " = ?", Collections.singletonList(key))) {
                    if (!kept.contains(r.get("k"))) {
                        gone.add(r.get("k"));
                    }
                }
                deleteRows(c, et, gone);
                for (int i = 0; i < rows.size(); i++) {
                    saveRow(c, et, rows.get(i), key, i + 1);
                }
            }
        }
    }

    private static void saveLanguages(Connection c, EntityType t, DynamicObject o, Object key) throws SQLException {
        List<DynamicProperty> ml = multiLang(t);
        if (ml.isEmpty()) {
            return;
        }
        String pk = pkCol(t);
        HostStore.update(c, "DELETE FROM " + t.getAlias() + "_l WHERE " + pk + " = ?", Collections.singletonList(key));
        Set<String> langs = new java.util.LinkedHashSet<>();
        for (DynamicProperty p : ml) {
            Object v = o.get(p.getName());
            if (v instanceof Map) {
                ((Map<?, ?>) v).keySet().forEach(k -> langs.add(String.valueOf(k)));
            }
        }
        for (String lang : langs) {
            List<String> cols = new ArrayList<>(Arrays.asList("fpkid", pk, "flocaleid"));
            List<Object> vals = new ArrayList<>(Arrays.asList(ID.genLongId(), key, lang));
            for (DynamicProperty p : ml) {
                Object v = o.get(p.getName());
                cols.add(p.getAlias());
                vals.add(v instanceof Map ? ((Map<?, ?>) v).get(lang) : null);
            }
            HostStore.update(c, "INSERT INTO " + t.getAlias() + "_l (" + String.join(", ", cols) + ") VALUES (" + marks(cols.size()) + ")", vals);
        }
    }

    private static void markSaved(DynamicObject o) {
        o.getDataEntityState().setFromDatabase(true);
        o.getDataEntityState().setDirty(false);
        for (IDataEntityProperty p : o.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp || p instanceof MulBasedataProp) {
                o.getDynamicObjectCollection(p.getName()).forEach(OrmStore::markSaved);
            }
        }
    }

    /** Deletes the entities matching the filters (with their entries, links, languages); answers their number. */
    public static int delete(MainEntityType t, QFilter[] filters) {
        return run(c -> {
            Select s = new Select(t, "i");
            String where = s.where(filters);
            List<Object> ids = new ArrayList<>();
            for (Map<String, Object> r : HostStore.rows(c, "SELECT DISTINCT i." + pkCol(t) + " AS k FROM " + t.getAlias() + " i"
                    + s.joins + " WHERE " + where, s.params)) {
                ids.add(r.get("k"));
            }
            deleteRows(c, t, ids);
            return ids.size();
        });
    }

    public static int deleteByPks(MainEntityType t, Object[] pks) {
        List<Object> ids = new ArrayList<>();
        for (Object pk : pks == null ? new Object[0] : pks) {
            Object k = key(t, pk);
            if (k != null) {
                ids.add(k);
            }
        }
        return delete(t, new QFilter[]{new QFilter("id", "in", ids)});
    }

    private static void deleteRows(Connection c, EntityType t, List<Object> keys) throws SQLException {
        if (keys.isEmpty()) {
            return;
        }
        String pk = pkCol(t);
        for (List<?> chunk : chunks(keys)) {
            String in = " IN (" + marks(chunk.size()) + ")";
            for (IDataEntityProperty ip : t.getProperties()) {
                if (ip instanceof EntryProp) {
                    EntryType et = ((EntryProp) ip).getItemType();
                    List<Object> rows = new ArrayList<>();
                    for (Map<String, Object> r : HostStore.rows(c, "SELECT " + pkCol(et) + " AS k FROM " + et.getAlias() + " WHERE "
                            + et.getParentColumn() + in, chunk)) {
                        rows.add(r.get("k"));
                    }
                    deleteRows(c, et, rows);
                } else if (ip instanceof MulBasedataProp) {
                    HostStore.update(c, "DELETE FROM " + ip.getAlias() + " WHERE " + pk + in, chunk);
                }
            }
            if (!multiLang(t).isEmpty()) {
                HostStore.update(c, "DELETE FROM " + t.getAlias() + "_l WHERE " + pk + in, chunk);
            }
            HostStore.update(c, "DELETE FROM " + t.getAlias() + " WHERE " + pk + in, chunk);
        }
    }

    /** Saves scenario rows: entity -> list of field -> value (entries as lists of such maps, base data as ids). */
    public static void seed(Map<String, ?> rows) {
        List<DynamicObject> objs = new ArrayList<>();
        rows.forEach((entity, list) -> {
            for (Object item : (Collection<?>) list) {
                DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
                ((Map<?, ?>) item).forEach((k, v) -> o.set(String.valueOf(k), v));
                objs.add(o);
            }
        });
        save(objs.toArray(new DynamicObject[0]));
    }

    // ---------------------------------------------------------------- helpers

    private interface Work<T> {
        T run(Connection c) throws SQLException;
    }

    private static <T> T run(Work<T> work) {
        try (Connection c = HostStore.connection()) {
            return work.run(c);
        } catch (SQLException e) {
            throw new KDException(e, STORE_ERROR, e.getMessage());
        }
    }

    /** The properties of t with a column of t's table (the key included when withKey). */
    private static List<DynamicProperty> columns(EntityType t, boolean withKey) {
        List<DynamicProperty> out = new ArrayList<>();
        for (IDataEntityProperty ip : t.getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            if (p.getSqlType() != null && !(p instanceof EntryProp) && !(p instanceof MulBasedataProp)
                    && (withKey || p != t.getPrimaryKey())) {
                out.add(p);
            }
        }
        return out;
    }

    private static List<DynamicProperty> multiLang(EntityType t) {
        List<DynamicProperty> out = new ArrayList<>();
        for (IDataEntityProperty ip : t.getProperties()) {
            if (ip instanceof MuliLangTextProp) {
                out.add((DynamicProperty) ip);
            }
        }
        return out;
    }

    private static String pkCol(DynamicObjectType t) {
        return t.getPrimaryKey().getAlias();
    }

    private static Object key(MainEntityType t, Object pk) {
        if (unset(pk)) {
            return null;
        }
        try {
            return ((DynamicProperty) t.getPrimaryKey()).convert(pk);
        } catch (RuntimeException e) {
            return null;
        }
    }

    static boolean unset(Object key) {
        return key == null || key instanceof Number && ((Number) key).longValue() == 0L
                || key instanceof String && ((String) key).trim().isEmpty();
    }

    private static boolean hasAny(QFilter[] filters) {
        return filters != null && Arrays.stream(filters).anyMatch(f -> f != null);
    }

    private static String page(int from, int top) {
        return (from > 0 ? " OFFSET " + from + " ROWS" : "") + (top > 0 ? " FETCH NEXT " + top + " ROWS ONLY" : "");
    }

    private static String marks(int n) {
        return String.join(", ", Collections.nCopies(n, "?"));
    }

    private static List<List<?>> chunks(Collection<?> keys) {
        List<Object> all = new ArrayList<>(keys);
        List<List<?>> out = new ArrayList<>();
        for (int i = 0; i < all.size(); i += CHUNK) {
            out.add(all.subList(i, Math.min(all.size(), i + CHUNK)));
        }
        return out;
    }

    /** A select list split into [path, key] pairs: "a", "a b", "a as b". */
    static List<String[]> items(String fields) {
        List<String[]> out = new ArrayList<>();
        for (String item : fields.split(",")) {
            String[] w = item.trim().split("\\s+");
            if (w[0].isEmpty()) {
                continue;
            }
            out.add(new String[]{w[0], w.length == 3 && "as".equalsIgnoreCase(w[1]) ? w[2] : w.length == 2 ? w[1] : w[0]});
        }
        return out;
    }

    /** An order list split into [path, asc|desc] pairs. */
    static List<String[]> orders(String orderBy) {
        List<String[]> out = new ArrayList<>();
        if (orderBy == null) {
            return out;
        }
        for (String item : orderBy.split(",")) {
            String[] w = item.trim().split("\\s+");
            if (!w[0].isEmpty()) {
                out.add(new String[]{w[0], w.length > 1 && "desc".equalsIgnoreCase(w[1]) ? "desc" : "asc"});
            }
        }
        return out;
    }

    /** A resolved field path: its SQL expression, its property, whether it goes through an entry or link. */
    private static final class Col {
        final String expr;
        final DynamicProperty prop;
        final boolean many;

        Col(String expr, DynamicProperty prop, boolean many) {
            this.expr = expr;
            this.prop = prop;
            this.many = many;
        }

        /** A column value as a query row holds it (multi-language text as the stored text). */
        Object value(Object raw) {
            if (prop instanceof MuliLangTextProp) {
                return raw == null ? "" : String.valueOf(raw);
            }
            return prop == null ? raw : prop.fromDb(raw);
        }
    }

    /** The joins, conditions and parameters of one SELECT over an entity's table (alias root). */
    private static final class Select {
        final MainEntityType type;
        final String root;
        final StringBuilder joins = new StringBuilder();
        final Map<String, String> aliases = new HashMap<>();
        final List<Object> params = new ArrayList<>();

        Select(MainEntityType type, String root) {
            this.type = type;
            this.root = root;
        }

        Col resolve(String path) {
            String[] segs = path.trim().split("\\.");
            DynamicObjectType cur = type;
            String alias = root;
            String key = "";
            boolean many = false;
            for (int i = 0; i < segs.length; i++) {
                String seg = segs[i];
                boolean last = i == segs.length - 1;
                DynamicProperty p = property(cur, seg);
                if (p == null && cur == type) {
                    for (String entry : entryPath(type, seg)) {
                        EntryType et = ((EntryProp) cur.getProperty(entry)).getItemType();
                        alias = join(key + entry, et.getAlias(), et.getParentColumn(), alias + "." + pkCol(cur));
                        key += entry + ".";
                        cur = et;
                        many = true;
                    }
                    p = property(cur, seg);
                }
                if (p == null) {
                    throw new KDException("entity " + type.getName() + " has no field " + path + " (add it to entities.json)");
                }
                if (p instanceof EntryProp) {
                    EntryType et = ((EntryProp) p).getItemType();
                    alias = join(key + seg, et.getAlias(), et.getParentColumn(), alias + "." + pkCol(cur));
                    key += seg + ".";
                    cur = et;
                    many = true;
                    if (last) {
                        return new Col(alias + "." + pkCol(et), (DynamicProperty) et.getPrimaryKey(), true);
                    }
                } else if (p instanceof MulBasedataProp) {
                    MulBasedataProp mp = (MulBasedataProp) p;
                    String link = join(key + seg, mp.getAlias(), pkCol(cur), alias + "." + pkCol(cur));
                    DynamicProperty idProp = mp.getItemType().getProperty("fbasedataid");
                    String next = last ? null : segs[i + 1];
                    if (last || ("fbasedataid".equalsIgnoreCase(next) || "id".equalsIgnoreCase(next)) && i + 1 == segs.length - 1) {
                        return new Col(link + ".fbasedataid", idProp, true);
                    }
                    if ("fbasedataid".equalsIgnoreCase(next)) {
                        i++;
                    }
                    MainEntityType ref = EntityMetadataCache.getDataEntityType(mp.getBaseEntityId());
                    alias = join(key + seg + ".fbasedataid", ref.getAlias(), pkCol(ref), link + ".fbasedataid");
                    key += seg + ".fbasedataid.";
                    cur = ref;
                    many = true;
                } else if (p instanceof BasedataProp) {
                    boolean idOnly = !last && i + 1 == segs.length - 1 && "id".equalsIgnoreCase(segs[i + 1]);
                    if (last || idOnly) {
                        return new Col(alias + "." + p.getAlias(), p, many);
                    }
                    MainEntityType ref = ((BasedataProp) p).getComplexType();
                    alias = join(key + seg, ref.getAlias(), pkCol(ref), alias + "." + p.getAlias());
                    key += seg + ".";
                    cur = ref;
                } else if (last) {
                    return new Col(alias + "." + p.getAlias(), p, many);
                } else {
                    throw new KDException("entity " + type.getName() + ": " + seg + " of " + path + " is neither an entry nor base data");
                }
            }
            throw new KDException("entity " + type.getName() + ": empty field path");
        }

        /** The property named seg (or "x_id" for base data x, or whose column is seg). */
        private static DynamicProperty property(DynamicObjectType t, String seg) {
            IDataEntityProperty p = t.getProperties().get(seg);
            if (p == null && seg.toLowerCase(Locale.ROOT).endsWith("_id")) {
                p = t.getProperties().get(seg.substring(0, seg.length() - 3));
                p = p instanceof BasedataProp ? p : null;
            }
            if (p == null) {
                for (IDataEntityProperty q : t.getProperties()) {
                    if (!(q instanceof EntryProp) && !(q instanceof MulBasedataProp) && seg.equalsIgnoreCase(q.getAlias())) {
                        return (DynamicProperty) q;
                    }
                }
            }
            return (DynamicProperty) p;
        }

        /** The entries (outer to inner) of the entry holding a field named seg; empty when none does. */
        private static List<String> entryPath(DynamicObjectType t, String seg) {
            for (IDataEntityProperty q : t.getProperties()) {
                if (q instanceof EntryProp) {
                    EntryType et = ((EntryProp) q).getItemType();
                    if (property(et, seg) != null) {
                        return Collections.singletonList(q.getName());
                    }
                    List<String> deeper = entryPath(et, seg);
                    if (!deeper.isEmpty()) {
                        List<String> out = new ArrayList<>();
                        out.add(q.getName());
                        out.addAll(deeper);
                        return out;
                    }
                }
            }
            return Collections.emptyList();
        }

        private String join(String path, String table, String col, String on) {
            String a = aliases.get(path);
            if (a == null) {
                a = "j" + (aliases.size() + 1) + root;
                aliases.put(path, a);
                joins.append(" LEFT JOIN ").append(table).append(' ').append(a).append(" ON ").append(a).append('.').append(col)
                        .append(" = ").append(on);
            }
            return a;
        }

        String where(QFilter[] filters) {
            List<String> parts = new ArrayList<>();
            for (QFilter f : filters == null ? new QFilter[0] : filters) {
                if (f != null) {
                    parts.add("(" + filter(f) + ")");
                }
            }
            return parts.isEmpty() ? "1=1" : String.join(" AND ", parts);
        }

        private String filter(QFilter f) {
            String s = condition(f);
            for (QFilter.QFilterNest n : f.getNests()) {
                s = "(" + s + " " + n.getOp().toUpperCase(Locale.ROOT) + " " + filter(n.getFilter()) + ")";
            }
            return s;
        }

        private String condition(QFilter f) {
            Col c = resolve(f.getProperty());
            Object v = f.getValue();
            switch (f.getCP()) {
                case "=":
                case "==":
                    return v == null ? isNull(c) : bind(c.expr + " = ?", c, v);
                case "!=":
                case "<>":
                    return v == null ? "NOT " + isNull(c) : bind(c.expr + " <> ?", c, v);
                case ">":
                case ">=":
                case "<":
                case "<=":
                    return bind(c.expr + " " + f.getCP() + " ?", c, v);
                case "in":
                case "not in":
                    List<Object> items = list(v);
                    if (items.isEmpty()) {
                        return "in".equals(f.getCP()) ? "1=0" : "1=1";
                    }
                    items.forEach(x -> params.add(value(c, x)));
                    return c.expr + ("in".equals(f.getCP()) ? " IN (" : " NOT IN (") + marks(items.size()) + ")";
                case "like":
                case "not like":
                    params.add(v == null ? null : String.valueOf(v));
                    return c.expr + ("like".equals(f.getCP()) ? " LIKE ?" : " NOT LIKE ?");
                case "is null":
                    return isNull(c);
                case "is not null":
                    return "NOT " + isNull(c);
                default:
                    throw new KDException("QFilter operator not supported: " + f.getCP());
            }
        }

        private String bind(String sql, Col c, Object v) {
            params.add(value(c, v));
            return sql;
        }

        /** Empty text and empty base data (0) count as null, as in the host's tables. */
        private static String isNull(Col c) {
            if (c.prop instanceof TextProp || "VARCHAR".equals(c.prop == null ? null : c.prop.getSqlType())) {
                return "(" + c.expr + " IS NULL OR " + c.expr + " = '')";
            }
            if (c.prop instanceof BasedataProp) {
                return "(" + c.expr + " IS NULL OR " + c.expr + " = 0)";
            }
            return c.expr + " IS NULL";
        }

        /** A filter value in the column's form, or as given when it does not convert. */
        private static Object value(Col c, Object v) {
            if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            }
            if (c.prop != null && v != null) {
                try {
                    return c.prop.toDb(c.prop.convert(v));
                } catch (RuntimeException e) {
                    return HostStore.plain(v);
                }
            }
            return HostStore.plain(v);
        }

        private static List<Object> list(Object v) {
            List<Object> out = new ArrayList<>();
            if (v instanceof Collection) {
                out.addAll((Collection<?>) v);
            } else if (v != null && v.getClass().isArray()) {
                for (int i = 0; i < java.lang.reflect.Array.getLength(v); i++) {
                    out.add(java.lang.reflect.Array.get(v, i));
                }
            } else if (v != null) {
                out.add(v);
            }
            return out;
        }
    }
}
