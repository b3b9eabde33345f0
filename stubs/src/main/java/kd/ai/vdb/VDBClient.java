// Stand-in for kd.ai.vdb.VDBClient of the maker's vector-DB library (in-memory replacement).
package kd.ai.vdb;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.ai.vdb.objects.CollectionData;
import kd.ai.vdb.objects.CollectionMeta;
import kd.ai.vdb.objects.FieldMeta;
import kd.ai.vdb.objects.IdFieldMeta;
import kd.ai.vdb.objects.ScoreFieldMeta;
import kd.ai.vdb.objects.VectorFieldMeta;
import kd.ai.vdb.objects.VectorSimilarity;

/**
 * Client of the vector store. This replacement keeps every collection in memory: rows keyed by
 * id, filtered queries, keyword (BM25 over jieba tokens) matching and exact nearest-neighbour
 * search under the vector field's metric. Inserting a row whose id exists replaces it, as an
 * index does.
 */
public class VDBClient {

    private final Map<String, MemoryCollection> collections = new ConcurrentHashMap<>();

    VDBClient() {
    }

    public boolean existsCollection(String name) {
        return name != null && collections.containsKey(name);
    }

    /** Creates an empty collection; fails when the name is taken. */
    public void createCollection(CollectionMeta meta) {
        if (meta == null || meta.getName() == null || meta.getName().isEmpty()) {
            throw new VDBException("collection name is empty");
        }
        CollectionMeta copy = new CollectionMeta();
        copy.setName(meta.getName());
        if (meta.getIdField() == null) {
            copy.addField(new IdFieldMeta());
        }
        for (FieldMeta f : meta.getFields()) {
            copy.addField(f);
        }
        if (collections.putIfAbsent(meta.getName(), new MemoryCollection(copy)) != null) {
            throw new VDBException("collection already exists: " + meta.getName());
        }
    }

    /** Drops the collection and its rows; a missing collection is ignored. */
    public void dropCollection(String name) {
        if (name != null) {
            collections.remove(name);
        }
    }

    /** Stores the rows in the collection named by the data's meta. Returns the number stored. */
    public long insert(CollectionData data) {
        if (data == null) {
            throw new VDBException("data is null");
        }
        MemoryCollection c = collection(data.getMeta().getName());
        CollectionMeta dataMeta = data.getMeta();
        for (FieldMeta f : dataMeta.getFields()) {
            if (!(f instanceof IdFieldMeta) && c.field(f.getName()) == null) {
                throw new VDBException("field " + f.getName() + " is not in collection " + c.meta.getName());
            }
            FieldMeta declared = c.field(f.getName());
            if (declared instanceof VectorFieldMeta && f instanceof VectorFieldMeta
                    && ((VectorFieldMeta) declared).getDim() != ((VectorFieldMeta) f).getDim()) {
                throw new VDBException("vector field " + f.getName() + " has dimension "
                        + ((VectorFieldMeta) declared).getDim() + " in collection " + c.meta.getName());
            }
        }
        IdFieldMeta idMeta = dataMeta.getIdField();
        if (idMeta == null) {
            throw new VDBException("data for " + c.meta.getName() + " has no id field");
        }
        synchronized (c) {
            for (int i = 0; i < data.size(); i++) {
                Object id = data.getId(i);
                Map<String, Object> row = new HashMap<>();
                for (FieldMeta f : dataMeta.getFields()) {
                    if (f instanceof IdFieldMeta) {
                        continue;
                    }
                    row.put(f.getName(), data.getValue(i, f.getName()));
                }
                c.put(id.toString(), row);
            }
        }
        return data.size();
    }

    /** Same as {@link #insert}: rows with an existing id replace it. */
    public long upsert(CollectionData data) {
        return insert(data);
    }

    /** Deletes the rows with these ids; returns how many existed. */
    public long delete(String name, Object[] ids) {
        MemoryCollection c = collection(name);
        long n = 0;
        if (ids != null) {
            synchronized (c) {
                for (Object id : ids) {
                    if (id != null && c.remove(id.toString())) {
                        n++;
                    }
                }
            }
        }
        return n;
    }

    /** Deletes the rows passing the filter (every row when it is null); returns how many. */
    public long delete(String name, Filter filter) {
        MemoryCollection c = collection(name);
        long n = 0;
        synchronized (c) {
            for (String id : c.ids()) {
                if (filter == null || filter.test(c.view(id))) {
                    c.remove(id);
                    n++;
                }
            }
        }
        return n;
    }

    public long count(String name) {
        MemoryCollection c = collection(name);
        synchronized (c) {
            return c.rows.size();
        }
    }

    /**
     * Rows passing the filter. With a text match in the filter they are ranked by score (highest
     * first) and the result carries the "_score" column; otherwise they come in insertion order.
     */
    public CollectionData query(QueryParameters params) {
        if (params == null) {
            throw new VDBException("query parameters are null");
        }
        MemoryCollection c = collection(params.getCollectionName());
        Filter filter = params.getFilter();
        boolean ranked = filter != null && filter.ranks();
        List<Hit> hits = new ArrayList<>();
        synchronized (c) {
            for (String id : c.rows.keySet()) {
                Filter.RowView view = c.view(id);
                if (filter == null || filter.test(view)) {
                    hits.add(new Hit(id, ranked ? filter.score(view) : 0));
                }
            }
            if (ranked) {
                hits.sort(Comparator.comparingDouble((Hit h) -> h.score).reversed());
            }
            int from = Math.min(params.getOffset(), hits.size());
            int to = params.getLimit() < 0 ? hits.size() : (int) Math.min((long) from + params.getLimit(), hits.size());
            return result(c, hits.subList(from, to), params.getFields(), ranked);
        }
    }

    /**
     * The topK rows nearest to the vector in the named vector field, nearest first, with the
     * metric's score in "_score" and the given fields (all non-vector fields when none are named).
     */
    public CollectionData search(String name, String vectorField, double[] vector, int topK, String[] outFields) {
        return search(name, vectorField, vector, topK, outFields, null);
    }

    /** Like {@link #search(String, String, double[], int, String[])}, among the rows passing the filter. */
    public CollectionData search(String name, String vectorField, double[] vector, int topK, String[] outFields, Filter filter) {
        MemoryCollection c = collection(name);
        FieldMeta f = c.field(vectorField);
        if (!(f instanceof VectorFieldMeta)) {
            throw new VDBException("no vector field " + vectorField + " in collection " + name);
        }
        VectorFieldMeta vf = (VectorFieldMeta) f;
        if (vector == null || vector.length != vf.getDim()) {
            throw new VDBException("query vector dimension " + (vector == null ? 0 : vector.length)
                    + " does not match " + vf.getDim() + " of " + vectorField);
        }
        VectorSimilarity sim = vf.getSimilarity();
        List<Hit> hits = new ArrayList<>();
        synchronized (c) {
            for (Map.Entry<String, Map<String, Object>> e : c.rows.entrySet()) {
                Object stored = e.getValue().get(vectorField);
                if (stored == null || (filter != null && !filter.test(c.view(e.getKey())))) {
                    continue;
                }
                hits.add(new Hit(e.getKey(), metric(sim, vector, toDoubles(stored))));
            }
            Comparator<Hit> byScore = Comparator.comparingDouble(h -> h.score);
            hits.sort(sim == VectorSimilarity.L2 ? byScore : byScore.reversed());
            int to = Math.max(0, Math.min(topK, hits.size()));
            return result(c, hits.subList(0, to), outFields, true);
        }
    }

    private MemoryCollection collection(String name) {
        MemoryCollection c = name == null ? null : collections.get(name);
        if (c == null) {
            throw new VDBException("collection not found: " + name);
        }
        return c;
    }

    private CollectionData result(MemoryCollection c, List<Hit> hits, String[] fields, boolean withScore) {
        CollectionMeta meta = new CollectionMeta();
        meta.setName(c.meta.getName());
        meta.addField(new IdFieldMeta(c.idField));
        List<FieldMeta> columns = new ArrayList<>();
        if (fields == null || fields.length == 0) {
            for (FieldMeta f : c.meta.getFields()) {
                if (!(f instanceof IdFieldMeta) && !(f instanceof VectorFieldMeta)) {
                    columns.add(f);
                }
            }
        } else {
            for (String name : fields) {
                FieldMeta f = c.field(name);
                if (f != null && !(f instanceof IdFieldMeta) && !meta.contains(name)) {
                    columns.add(f);
                }
            }
        }
        columns.forEach(meta::addField);
        if (withScore) {
            meta.addField(new ScoreFieldMeta());
        }
        CollectionData data = new CollectionData(meta, hits.size());
        for (Hit h : hits) {
            Map<String, Object> row = c.rows.get(h.id);
            Object[] values = new Object[meta.getFields().size()];
            int i = 0;
            values[i++] = h.id;
            for (FieldMeta f : columns) {
                values[i++] = copy(row.get(f.getName()));
            }
            if (withScore) {
                values[i] = h.score;
            }
            data.append(values);
        }
        return data;
    }

    private static Object copy(Object v) {
        if (v instanceof double[]) {
            return ((double[]) v).clone();
        }
        if (v instanceof float[]) {
            return ((float[]) v).clone();
        }
        return v;
    }

    private static double[] toDoubles(Object v) {
        if (v instanceof double[]) {
            return (double[]) v;
        }
        float[] f = (float[]) v;
        double[] d = new double[f.length];
        for (int i = 0; i < f.length; i++) {
            d[i] = f[i];
        }
        return d;
    }

    private static double metric(VectorSimilarity sim, double[] a, double[] b) {
        switch (sim) {
            case L2: {
                double s = 0;
                for (int i = 0; i < a.length; i++) {
                    double d = a[i] - b[i];
                    s += d * d;
                }
                return Math.sqrt(s);
            }
            case IP: {
                double s = 0;
                for (int i = 0; i < a.length; i++) {
                    s += a[i] * b[i];
                }
                return s;
            }
            default: {
                double dot = 0, na = 0, nb = 0;
                for (int i = 0; i < a.length; i++) {
                    dot += a[i] * b[i];
                    na += a[i] * a[i];
                    nb += b[i] * b[i];
                }
                return na == 0 || nb == 0 ? 0 : dot / (Math.sqrt(na) * Math.sqrt(nb));
            }
        }
    }

    private static final class Hit {
        final String id;
        final double score;

        Hit(String id, double score) {
            this.id = id;
            this.score = score;
        }
    }
}
