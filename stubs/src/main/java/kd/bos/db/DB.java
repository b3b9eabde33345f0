// Stand-in for the host platform class kd.bos.db.DB.
package kd.bos.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.List;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.id.ID;

/**
 * Runs the module's SQL on the one store (HostStore), whatever the route. Values are bound by
 * position (Object[] or SqlParameter[]). Failures are thrown as KDException.
 */
public final class DB {
    private static final ErrorCode SQL_ERROR = new ErrorCode("host.db.sql", "SQL failed: %s");

    private DB() {
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, new Object[0], handler);
    }

    public static <T> T query(DBRoute route, String sql, SqlParameter[] params, ResultSetHandler<T> handler) {
        return query(route, sql, (Object[]) params, handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (Connection c = HostStore.connection(); PreparedStatement ps = c.prepareStatement(HostStore.translate(sql))) {
            HostStore.bind(ps, list(params));
            try (ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        } catch (KDException e) {
            throw e;
        } catch (Exception e) {
            throw new KDException(e, SQL_ERROR, e.getMessage() + " [" + sql + "]");
        }
    }

    /** Answers the count of rows changed. */
    public static int update(DBRoute route, String sql, Object[] params) {
        try (Connection c = HostStore.connection()) {
            return HostStore.update(c, sql, list(params));
        } catch (KDException e) {
            throw e;
        } catch (Exception e) {
            throw new KDException(e, SQL_ERROR, e.getMessage() + " [" + sql + "]");
        }
    }

    public static int update(DBRoute route, String sql, SqlParameter[] params) {
        return update(route, sql, (Object[]) params);
    }

    /** Answers true when the statement gave a result set or changed at least one row. */
    public static boolean execute(DBRoute route, String sql, Object[] params) {
        try (Connection c = HostStore.connection(); PreparedStatement ps = c.prepareStatement(HostStore.translate(sql))) {
            HostStore.bind(ps, list(params));
            return ps.execute() || ps.getUpdateCount() > 0;
        } catch (KDException e) {
            throw e;
        } catch (Exception e) {
            throw new KDException(e, SQL_ERROR, e.getMessage() + " [" + sql + "]");
        }
    }

    public static boolean execute(DBRoute route, String sql, SqlParameter[] params) {
        return execute(route, sql, (Object[]) params);
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, new Object[0]);
    }

    /** A new id for a row of that table or entity (the same generator as ID.genLongId). */
    public static long genLongId(String tableOrEntity) {
        return ID.genLongId();
    }

    public static long genGlobalLongId() {
        return ID.genLongId();
    }

    private static List<Object> list(Object[] params) {
        return params == null ? null : Arrays.asList(params);
    }
}
