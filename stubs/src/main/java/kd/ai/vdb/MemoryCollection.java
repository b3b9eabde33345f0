// Part of the stand-in for the maker's vector-DB library kd.ai.vdb: one in-memory collection.
package kd.ai.vdb;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.ai.vdb.objects.CollectionMeta;
import kd.ai.vdb.objects.FieldMeta;
import kd.ai.vdb.objects.IdFieldMeta;

/**
 * Rows of one collection in insertion order, keyed by id, with the tokens of each text field and
 * the document frequency of every token. Callers synchronize on the collection.
 */
final class MemoryCollection {

    final CollectionMeta meta;
    final String idField;
    /** id → row; a row maps field name → stored value. */
    final LinkedHashMap<String, Map<String, Object>> rows = new LinkedHashMap<>();
    /** id → text field → tokens. */
    private final Map<String, Map<String, List<String>>> tokens = new HashMap<>();
    /** text field → token → number of rows holding it. */
    private final Map<String, Map<String, Integer>> docFreq = new HashMap<>();
    /** text field → total tokens over all rows. */
    private final Map<String, Long> tokenTotals = new HashMap<>();

    MemoryCollection(CollectionMeta meta) {
        this.meta = meta;
        IdFieldMeta id = meta.getIdField();
        this.idField = id == null ? IdFieldMeta.DEFAULT_NAME : id.getName();
    }

    FieldMeta field(String name) {
        for (FieldMeta f : meta.getFields()) {
            if (f.getName().equals(name)) {
                return f;
            }
        }
        return null;
    }

    void put(String id, Map<String, Object> row) {
        remove(id);
        rows.put(id, row);
        Map<String, List<String>> rowTokens = new HashMap<>();
        for (FieldMeta f : meta.getFields()) {
            if (f.getTokenizeType() == null) {
                continue;
            }
            Object v = row.get(f.getName());
            List<String> t = TextTokens.tokenize(v == null ? null : v.toString(), f.getTokenizeType());
            rowTokens.put(f.getName(), t);
            Map<String, Integer> df = docFreq.computeIfAbsent(f.getName(), k -> new HashMap<>());
            for (String token : new java.util.HashSet<>(t)) {
                df.merge(token, 1, Integer::sum);
            }
            tokenTotals.merge(f.getName(), (long) t.size(), Long::sum);
        }
        tokens.put(id, rowTokens);
    }

    boolean remove(String id) {
        if (rows.remove(id) == null) {
            return false;
        }
        Map<String, List<String>> rowTokens = tokens.remove(id);
        if (rowTokens != null) {
            for (Map.Entry<String, List<String>> e : rowTokens.entrySet()) {
                Map<String, Integer> df = docFreq.get(e.getKey());
                for (String token : new java.util.HashSet<>(e.getValue())) {
                    df.computeIfPresent(token, (k, n) -> n <= 1 ? null : n - 1);
                }
                tokenTotals.merge(e.getKey(), -(long) e.getValue().size(), Long::sum);
            }
        }
        return true;
    }

    /** A view of the row with the given id for filter evaluation. */
    Filter.RowView view(String id) {
        Map<String, Object> row = rows.get(id);
        return new Filter.RowView() {
            @Override
            public Object value(String field) {
                return field.equals(idField) ? id : row.get(field);
            }

            @Override
            public List<String> tokens(String field) {
                Map<String, List<String>> t = tokens.get(id);
                if (t != null && t.containsKey(field)) {
                    return t.get(field);
                }
                // A field that was not declared as text is tokenized on the fly.
                Object v = row.get(field);
                return TextTokens.tokenize(v == null ? null : v.toString(), null);
            }

            @Override
            public int docFreq(String field, String token) {
                Map<String, Integer> df = docFreq.get(field);
                Integer n = df == null ? null : df.get(token);
                return n == null ? 0 : n;
            }

            @Override
            public int docCount() {
                return rows.size();
            }

            @Override
            public double avgTokens(String field) {
                Long total = tokenTotals.get(field);
                return rows.isEmpty() || total == null ? 0 : (double) total / rows.size();
            }
        };
    }

    List<String> ids() {
        return new ArrayList<>(rows.keySet());
    }
}
