// Stand-in for the host platform interface kd.bos.algo.Row.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.LongProp;

/**
 * A row of a DataSet: values by field name (ignoring case) or by position.
 */
public class Row {
    private final List<String> fields;
    private final Map<String, Object> values;

    public Row(List<String> fields, Map<String, Object> values) {
        this.fields = fields;
        this.values = values;
    }

    public Object get(String field) {
        if (values.containsKey(field)) {
            return values.get(field);
        }
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (e.getKey().equalsIgnoreCase(field)) {
                return e.getValue();
            }
        }
        throw new IllegalArgumentException("no field " + field + " in row " + fields);
    }

    public Object get(int index) {
        return get(fields.get(index));
    }

    public String getString(String field) {
        Object v = get(field);
        return v == null ? null : String.valueOf(v);
    }

    public Long getLong(String field) {
        return LongProp.toLong(get(field));
    }

    public Integer getInteger(String field) {
        Long l = getLong(field);
        return l == null ? null : l.intValue();
    }

    public Boolean getBoolean(String field) {
        Object v = get(field);
        return v == null ? null : v instanceof Boolean ? (Boolean) v : "1".equals(String.valueOf(v)) || "true".equalsIgnoreCase(String.valueOf(v));
    }

    public BigDecimal getBigDecimal(String field) {
        Object v = get(field);
        return v == null ? null : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(String.valueOf(v));
    }

    public Date getDate(String field) {
        return DateTimeProp.toDate(get(field));
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
