// Stand-in for the host platform class kd.bos.entity.filter.FilterBuilder: turns the rows of a
// FilterCondition into one QFilter over the entity's fields. Rows join left to right by their logic
// ("1" or, anything else and). Text values of date fields are read as dates.
package kd.bos.entity.filter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};

    private final MainEntityType entityType;
    private final FilterCondition condition;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition;
    }

    public void buildFilter() {
        QFilter result = null;
        if (condition != null) {
            for (SimpleFilterRow row : condition.getFilterRow()) {
                QFilter f = rowFilter(row);
                if (result == null) {
                    result = f;
                } else if ("1".equals(row.getLogic())) {
                    result = result.or(f);
                } else {
                    result = result.and(f);
                }
            }
        }
        qFilter = result;
    }

    /** The filter built by buildFilter; null when the condition has no rows. */
    public QFilter getQFilter() {
        return qFilter;
    }

    private QFilter rowFilter(SimpleFilterRow row) {
        String field = row.getFieldName();
        CompareTypeEnum type = CompareTypeEnum.fromId(row.getCompareType());
        if (field == null || type == null) {
            throw new KDBizException("Unsupported filter row: field " + field + ", compare type " + row.getCompareType());
        }
        List<Object> values = new ArrayList<>();
        for (FilterValue v : row.getValue()) {
            values.add(convert(field, v.getValue()));
        }
        switch (type) {
            case ISNULL:
                return QFilter.isNull(field);
            case ISNOTNULL:
                return QFilter.isNotNull(field);
            case IN:
                return new QFilter(field, "in", values);
            case BETWEEN:
                need(row, values, 2);
                return new QFilter(field, ">=", values.get(0)).and(new QFilter(field, "<=", values.get(1)));
            case LIKE:
                need(row, values, 1);
                return new QFilter(field, "like", "%" + values.get(0) + "%");
            case NOTLIKE:
                need(row, values, 1);
                return new QFilter(field, "not like", "%" + values.get(0) + "%");
            default:
                need(row, values, 1);
                return new QFilter(field, type.getSymbol(), values.get(0));
        }
    }

    private static void need(SimpleFilterRow row, List<Object> values, int count) {
        if (values.size() < count) {
            throw new KDBizException("Filter row on " + row.getFieldName() + " needs " + count + " value(s)");
        }
    }

    private Object convert(String field, Object value) {
        if (!(value instanceof String) || entityType == null) {
            return value;
        }
        Object prop = entityType.getProperty(field);
        if (!(prop instanceof DateProp) && !(prop instanceof DateTimeProp)) {
            return value;
        }
        for (String pattern : DATE_PATTERNS) {
            SimpleDateFormat sdf = new SimpleDateFormat(pattern);
            sdf.setLenient(false);
            try {
                return sdf.parse((String) value);
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        return value;
    }
}
