// Stand-in for the host platform interface kd.bos.algo.DataSet.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Rows read from the store, held in memory and read once through (hasNext/next, iterator,
 * for-each). limit, orderBy and executeSql answer new DataSets over the rows not yet read.
 */
public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    private final List<String> fields;
    private final List<Row> rows = new ArrayList<>();
    private int next;

    public DataSet(List<String> fields, List<Map<String, Object>> rows) {
        this.fields = new ArrayList<>(fields);
        for (Map<String, Object> r : rows) {
            this.rows.add(new Row(this.fields, r));
        }
    }

    @Override
    public boolean hasNext() {
        return next < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return rows.get(next++);
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    /** The number of rows left with a value in field (distinct values when distinct). */
    public int count(String field, boolean distinct) {
        Set<Object> seen = new HashSet<>();
        int n = 0;
        for (Row r : rows.subList(next, rows.size())) {
            Object v = r.get(field);
            if (v != null && (!distinct || seen.add(v))) {
                n++;
            }
        }
        return n;
    }

    /** At most length rows, starting at start (0-based). */
    public DataSet limit(int start, int length) {
        List<Row> left = rows.subList(next, rows.size());
        int from = Math.min(Math.max(0, start), left.size());
        return of(left.subList(from, Math.min(left.size(), from + Math.max(0, length))));
    }

    /** The rows ordered by the fields ("f" or "f desc"), in turn. */
    public DataSet orderBy(String[] orderFields) {
        List<Row> sorted = new ArrayList<>(rows.subList(next, rows.size()));
        Comparator<Row> cmp = (a, b) -> 0;
        for (String f : orderFields) {
            String[] w = f.trim().split("\\s+");
            Comparator<Row> one = (a, b) -> compare(a.get(w[0]), b.get(w[0]));
            cmp = cmp.thenComparing(w.length > 1 && "desc".equalsIgnoreCase(w[1]) ? one.reversed() : one);
        }
        sorted.sort(cmp);
        return of(sorted);
    }

    /** Runs "select a, b [as c], ..." over the rows (a projection; "*" keeps every field). */
    public DataSet executeSql(String sql) {
        String list = sql.trim().replaceFirst("(?i)^select\\s+", "").split("(?i)\\s+from\\s+")[0];
        if ("*".equals(list.trim())) {
            return of(rows.subList(next, rows.size()));
        }
        List<String[]> items = new ArrayList<>();
        for (String item : list.split(",")) {
            String[] w = item.trim().split("\\s+");
            items.add(new String[]{w[0], w.length == 3 && "as".equalsIgnoreCase(w[1]) ? w[2] : w[w.length - 1]});
        }
        List<String> out = new ArrayList<>();
        items.forEach(i -> out.add(i[1]));
        List<Map<String, Object>> projected = new ArrayList<>();
        for (Row r : rows.subList(next, rows.size())) {
            Map<String, Object> m = new LinkedHashMap<>();
            items.forEach(i -> m.put(i[1], r.get(i[0])));
            projected.add(m);
        }
        return new DataSet(out, projected);
    }

    /** Nothing to release: the rows are in memory. */
    @Override
    public void close() {
        next = rows.size();
    }

    private DataSet of(List<Row> subset) {
        List<Map<String, Object>> copy = new ArrayList<>();
        for (Row r : subset) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (String f : fields) {
                m.put(f, r.get(f));
            }
            copy.add(m);
        }
        return new DataSet(fields, copy);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return String.valueOf(a).toLowerCase(Locale.ROOT).compareTo(String.valueOf(b).toLowerCase(Locale.ROOT));
    }
}
