// Stand-in for kd.ai.mindstack.script.adapter.orm.CachedScriptORM of the maker's script library (over the host ORM).
package kd.ai.mindstack.script.adapter.orm;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The ORM as scripts see it ({@code orm} in a script): read-only queries over the host's entities
 * through QueryServiceHelper, with the rows of each distinct query kept for a few minutes.
 * <p>
 * A filter argument may be: nothing, {@code false}, {@code true} or "" (no filter); a QFilter or
 * an array/list of them; an object {field: value} (equal, or "in" when the value is a list); a
 * condition [field, op, value] or a list of such conditions (all must hold); a JSON text of one of
 * these; or the host's serialized QFilter (text or object).
 */
public class CachedScriptORM {

    static final long TTL_MILLIS = TimeUnit.MINUTES.toMillis(5);

    private final String sessionId;
    private final Map<String, Entry> cache = new ConcurrentHashMap<>();

    CachedScriptORM(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }

    /**
     * Drops every cached query result, of this session and of the shared script ORM, and forgets
     * the session.
     */
    public void clearAllCache() {
        cache.clear();
        CachedORMScriptBindings.release(sessionId);
        CachedScriptORM shared = CachedORMScriptBindings.shared();
        if (shared != this) {
            shared.cache.clear();
        }
    }

    /** Rows of the entity: each a map from the selected field (or its alias) to its value. */
    public List<Map<String, Object>> query(String entity, String fields, Object filter, String orderBy, int top) {
        if (entity == null || entity.trim().isEmpty()) {
            throw new IllegalArgumentException("entity is empty");
        }
        if (fields == null || fields.trim().isEmpty()) {
            throw new IllegalArgumentException("fields are empty");
        }
        QFilter[] filters = toFilters(filter);
        StringBuilder key = new StringBuilder(entity).append('|').append(fields).append('|');
        for (QFilter q : filters) {
            key.append(q).append(';');
        }
        key.append('|').append(orderBy).append('|').append(top);
        long now = System.currentTimeMillis();
        Entry hit = cache.get(key.toString());
        if (hit != null && now - hit.time < TTL_MILLIS) {
            return hit.rows;
        }
        DynamicObjectCollection objects = orderBy != null && !orderBy.trim().isEmpty() || top > 0
                ? QueryServiceHelper.query(entity, fields, filters, orderBy, top > 0 ? top : -1)
                : QueryServiceHelper.query(entity, fields, filters);
        List<String> names = new ArrayList<>();
        for (String f : fields.split(",")) {
            String name = f.trim();
            int as = name.toLowerCase().lastIndexOf(" as ");
            if (as > 0) {
                name = name.substring(as + 4).trim();
            }
            if (!name.isEmpty()) {
                names.add(name);
            }
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        if (objects != null) {
            for (DynamicObject o : objects) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (String name : names) {
                    row.put(name, o.get(name));
                }
                rows.add(Collections.unmodifiableMap(row));
            }
        }
        rows = Collections.unmodifiableList(rows);
        cache.put(key.toString(), new Entry(now, rows));
        return rows;
    }

    public Map<String, Object> queryOne(String entity, String fields, Object filter) {
        List<Map<String, Object>> rows = query(entity, fields, filter, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public long count(String entity, Object filter) {
        return query(entity, "id", filter, null, -1).size();
    }

    /**
     * sum, avg, max, min or count of a numeric field over the rows passing the filter; null when no
     * row has a value (0 for sum and count).
     */
    public BigDecimal aggregate(String func, String entity, String field, Object filter) {
        return aggregate(func, query(entity, field, filter, null, -1), field);
    }

    /** The aggregate of a field per value of the group field, groups in first-seen order. */
    public Map<String, BigDecimal> groupBy(String entity, String groupField, String func, String field, Object filter) {
        List<Map<String, Object>> rows = query(entity, groupField + "," + field, filter, null, -1);
        Map<String, List<Map<String, Object>>> groups = new LinkedHashMap<>();
        for (Map<String, Object> row : rows) {
            groups.computeIfAbsent(String.valueOf(row.get(groupField)), k -> new ArrayList<>()).add(row);
        }
        Map<String, BigDecimal> result = new LinkedHashMap<>();
        for (Map.Entry<String, List<Map<String, Object>>> g : groups.entrySet()) {
            result.put(g.getKey(), aggregate(func, g.getValue(), field));
        }
        return result;
    }

    private static BigDecimal aggregate(String func, List<Map<String, Object>> rows, String field) {
        String f = func == null ? "sum" : func.trim().toLowerCase();
        BigDecimal sum = BigDecimal.ZERO;
        BigDecimal max = null;
        BigDecimal min = null;
        int n = 0;
        for (Map<String, Object> row : rows) {
            Object v = row.get(field);
            if (v == null) {
                continue;
            }
            BigDecimal d = v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString().trim());
            sum = sum.add(d);
            max = max == null || d.compareTo(max) > 0 ? d : max;
            min = min == null || d.compareTo(min) < 0 ? d : min;
            n++;
        }
        switch (f) {
            case "sum":
                return sum;
            case "count":
                return BigDecimal.valueOf(n);
            case "avg":
                return n == 0 ? null : sum.divide(BigDecimal.valueOf(n), 10, java.math.RoundingMode.HALF_UP).stripTrailingZeros();
            case "max":
                return max;
            case "min":
                return min;
            default:
                throw new IllegalArgumentException("unknown aggregate: " + func);
        }
    }

    /** Reads a script's filter argument (see the class comment). */
    static QFilter[] toFilters(Object filter) {
        List<QFilter> out = new ArrayList<>();
        addFilters(filter, out);
        return out.toArray(new QFilter[0]);
    }

    @SuppressWarnings("unchecked")
    private static void addFilters(Object filter, List<QFilter> out) {
        if (filter == null || filter instanceof Boolean) {
            return;
        }
        if (filter instanceof QFilter) {
            out.add((QFilter) filter);
            return;
        }
        if (filter instanceof QFilter[]) {
            for (QFilter q : (QFilter[]) filter) {
                if (q != null) {
                    out.add(q);
                }
            }
            return;
        }
        if (filter instanceof CharSequence) {
            String s = filter.toString().trim();
            if (s.isEmpty() || "false".equalsIgnoreCase(s) || "true".equalsIgnoreCase(s) || "null".equals(s)) {
                return;
            }
            if (s.startsWith("[") || s.startsWith("{")) {
                addFilters(JSON.parse(s), out);
            } else {
                out.add(QFilter.fromSerializedString(s));
            }
            return;
        }
        if (filter instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) filter;
            if (map.containsKey("p") && map.containsKey("cp")) {
                // the host's serialized QFilter
                out.add(QFilter.fromSerializedString(JSON.toJSONString(map)));
                return;
            }
            for (Map.Entry<String, Object> e : ((Map<String, Object>) filter).entrySet()) {
                Object v = e.getValue();
                if (v instanceof Collection) {
                    out.add(new QFilter(e.getKey(), "in", new ArrayList<>((Collection<Object>) v)));
                } else if (v == null) {
                    out.add(new QFilter(e.getKey(), "is null", null));
                } else {
                    out.add(new QFilter(e.getKey(), "=", v));
                }
            }
            return;
        }
        if (filter instanceof Object[]) {
            addFilters(java.util.Arrays.asList((Object[]) filter), out);
            return;
        }
        if (filter instanceof List) {
            List<Object> list = (List<Object>) filter;
            if (list.isEmpty()) {
                return;
            }
            if (list.size() == 3 && list.get(0) instanceof CharSequence && list.get(1) instanceof CharSequence) {
                Object value = list.get(2);
                if (value instanceof Collection) {
                    value = new ArrayList<>((Collection<Object>) value);
                }
                out.add(new QFilter(list.get(0).toString(), list.get(1).toString(), value));
                return;
            }
            for (Iterator<Object> it = list.iterator(); it.hasNext(); ) {
                addFilters(it.next(), out);
            }
            return;
        }
        throw new IllegalArgumentException("unsupported filter: " + filter);
    }

    private static final class Entry {
        final long time;
        final List<Map<String, Object>> rows;

        Entry(long time, List<Map<String, Object>> rows) {
            this.time = time;
            this.rows = rows;
        }
    }
}
