// Stand-in for the host platform class kd.bos.orm.query.QFilter.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * A condition on a field of an entity ("field", "entry.field", "basedata.field"): the
 * operators =, !=, <>, <, >, <=, >=, in, not in, like, not like, is null, is not null.
 * and/or add to this filter (and answer it), read left to right: a.and(b).or(c) is
 * (a and b) or c. Filters of an array are joined by and.
 */
public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    /** A filter joined to another by "and" or "or". */
    public static final class QFilterNest implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String op;
        private final QFilter filter;

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        this.value = value;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null, null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, QCP.is_notnull, null);
    }

    public static QFilter like(String property, String value) {
        return new QFilter(property, QCP.like, value);
    }

    public static QFilter notLike(String property, String value) {
        return new QFilter(property, QCP.not_like, value);
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public List<QFilterNest> getNests() {
        return nests;
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            nests.add(new QFilterNest("and", other));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            nests.add(new QFilterNest("or", other));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** A JSON form read back by fromSerializedString: {"p", "cp", "v", "nests": [{"op", "f"}]}. */
    public String toSerializedString() {
        return toJson().toJSONString();
    }

    private JSONObject toJson() {
        JSONObject o = new JSONObject(true);
        o.put("p", property);
        o.put("cp", cp);
        o.put("v", value instanceof Object[] ? JSON.toJSON(value) : value);
        if (!nests.isEmpty()) {
            JSONArray a = new JSONArray();
            for (QFilterNest n : nests) {
                JSONObject j = new JSONObject(true);
                j.put("op", n.op);
                j.put("f", n.filter.toJson());
                a.add(j);
            }
            o.put("nests", a);
        }
        return o;
    }

    public static QFilter fromSerializedString(String text) {
        return fromJson(JSON.parseObject(text));
    }

    private static QFilter fromJson(JSONObject o) {
        QFilter f = new QFilter(o.getString("p"), o.getString("cp"), o.get("v"));
        JSONArray a = o.getJSONArray("nests");
        for (int i = 0; a != null && i < a.size(); i++) {
            JSONObject n = a.getJSONObject(i);
            f.nests.add(new QFilterNest(n.getString("op"), fromJson(n.getJSONObject("f"))));
        }
        return f;
    }

    /** The condition as text, e.g. "name = 'a' AND (type in ('x','y'))". */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(property).append(' ').append(cp);
        if (!cp.endsWith("null")) {
            sb.append(' ').append(show(value));
        }
        for (QFilterNest n : nests) {
            sb.append(' ').append(n.op.toUpperCase(Locale.ROOT)).append(" (").append(n.filter).append(')');
        }
        return sb.toString();
    }

    private static String show(Object v) {
        if (v instanceof Collection || v instanceof Object[]) {
            Collection<?> c = v instanceof Collection ? (Collection<?>) v : java.util.Arrays.asList((Object[]) v);
            List<String> parts = new ArrayList<>();
            c.forEach(x -> parts.add(show(x)));
            return "(" + String.join(",", parts) + ")";
        }
        return v instanceof String ? "'" + v + "'" : String.valueOf(v);
    }
}
