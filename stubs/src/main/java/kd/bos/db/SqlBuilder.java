// Stand-in for the host platform class kd.bos.db.SqlBuilder.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * SQL text built in pieces, with the parameter values of each piece.
 */
public class SqlBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String text, Object... values) {
        sql.append(text);
        if (values != null) {
            params.addAll(Arrays.asList(values));
        }
        return this;
    }

    public Object[] getParams() {
        return params.toArray();
    }

    @Override
    public String toString() {
        return sql.toString();
    }
}
