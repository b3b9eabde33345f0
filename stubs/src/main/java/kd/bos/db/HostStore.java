// Part of the host stand-in (no host counterpart): the one store behind kd.bos.db.DB and the ORM
// helpers, an H2 database in memory, with the entities' tables made from entities.json.
package kd.bos.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.h2.jdbcx.JdbcConnectionPool;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.exception.KDException;

/**
 * Every route (aidb, ...) reaches the same database. On first use the tables of every entity
 * of entities.json are made (CREATE TABLE / ADD COLUMN IF NOT EXISTS): the entity's table with
 * its key and field columns, "<table>_l" (fpkid, the owner's key, flocaleid, the
 * multi-language columns) when it has multi-language text, a link table (fpkid, the owner's key,
 * fbasedataid) per multiple base data field, and each entry's table (its key, the parent's key
 * column, fseq, its fields). The module's SQL runs as written, less the host dialect's
 * differences (see translate).
 */
public final class HostStore {
    private static final Pattern DELETE_WITHOUT_FROM = Pattern.compile("^(\\s*delete)\\s+(?!from\\b)", Pattern.CASE_INSENSITIVE);
    private static JdbcConnectionPool pool;

    private HostStore() {
    }

    /**
     * A connection to the store; the caller closes it. Inside this thread's transaction (TX) it is
     * the transaction's connection, whose commit and close wait for the transaction's end; else a
     * new one, auto-commit on.
     */
    public static Connection connection() {
        Connection tx = kd.bos.db.tx.TX.connection();
        if (tx != null) {
            return (Connection) java.lang.reflect.Proxy.newProxyInstance(HostStore.class.getClassLoader(), new Class<?>[] {Connection.class},
                    (proxy, method, args) -> {
                        try {
                            return method.getName().matches("close|commit|setAutoCommit") ? null : method.invoke(tx, args);
                        } catch (java.lang.reflect.InvocationTargetException e) {
                            throw e.getCause();
                        }
                    });
        }
        try {
            return pool().getConnection();
        } catch (SQLException e) {
            throw new KDException(e, new kd.bos.exception.ErrorCode("host.db", "store unavailable: %s"), e.getMessage());
        }
    }

    private static synchronized JdbcConnectionPool pool() throws SQLException {
        if (pool == null) {
            JdbcConnectionPool p = JdbcConnectionPool.create("jdbc:h2:mem:hoststore;DB_CLOSE_DELAY=-1;LOCK_TIMEOUT=10000", "sa", "");
            p.setMaxConnections(64);
            try (Connection c = p.getConnection(); Statement s = c.createStatement()) {
                for (MainEntityType t : EntityMetadataCache.all().values()) {
                    createTables(s, t, null);
                }
            }
            pool = p;
        }
        return pool;
    }

    /**
     * The host dialect's differences from H2: "delete t_x where ..." (no FROM) gets its FROM.
     */
    public static String translate(String sql) {
        return DELETE_WITHOUT_FROM.matcher(sql).replaceFirst("$1 from ");
    }

    /** Binds values: a java.util.Date becomes a Timestamp, a Boolean '1' or '0' (the host's form). */
    public static void bind(PreparedStatement ps, List<?> params) throws SQLException {
        for (int i = 0; params != null && i < params.size(); i++) {
            ps.setObject(i + 1, plain(params.get(i)));
        }
    }

    public static Object plain(Object v) {
        if (v instanceof SqlParameter) {
            v = ((SqlParameter) v).getValue();
        }
        if (v instanceof Date && !(v instanceof Timestamp) && !(v instanceof java.sql.Date) && !(v instanceof java.sql.Time)) {
            return new Timestamp(((Date) v).getTime());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof Enum) {
            return v.toString();
        }
        return v;
    }

    /** Runs an insert/update/delete on c; answers the count of rows changed. */
    public static int update(Connection c, String sql, List<?> params) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(translate(sql))) {
            bind(ps, params);
            return ps.executeUpdate();
        }
    }

    /** Runs a query on c and answers each row as column label (lower case) -> value. */
    public static List<Map<String, Object>> rows(Connection c, String sql, List<?> params) throws SQLException {
        List<Map<String, Object>> out = new ArrayList<>();
        try (PreparedStatement ps = c.prepareStatement(translate(sql))) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                int n = rs.getMetaData().getColumnCount();
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int i = 1; i <= n; i++) {
                        row.put(rs.getMetaData().getColumnLabel(i).toLowerCase(), rs.getObject(i));
                    }
                    out.add(row);
                }
            }
        }
        return out;
    }

    private static void createTables(Statement s, EntityType t, EntityType owner) throws SQLException {
        String pkCol = t.getPrimaryKey().getAlias();
        String pkType = ((DynamicProperty) t.getPrimaryKey()).getSqlType();
        table(s, t.getAlias(), pkCol, pkType);
        if (t instanceof EntryType) {
            column(s, t.getAlias(), ((EntryType) t).getParentColumn(), ((DynamicProperty) owner.getPrimaryKey()).getSqlType());
        }
        boolean multiLang = false;
        for (IDataEntityProperty ip : t.getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            if (p instanceof EntryProp) {
                createTables(s, ((EntryProp) p).getItemType(), t);
            } else if (p instanceof MulBasedataProp) {
                DynamicObjectType item = ((MulBasedataProp) p).getItemType();
                table(s, p.getAlias(), "fpkid", "BIGINT");
                column(s, p.getAlias(), pkCol, pkType);
                column(s, p.getAlias(), "fbasedataid", item.getProperty("fbasedataid").getSqlType());
            } else if (p.getSqlType() != null && p != t.getPrimaryKey()) {
                column(s, t.getAlias(), p.getAlias(), p.getSqlType());
                if (p instanceof MuliLangTextProp) {
                    if (!multiLang) {
                        table(s, t.getAlias() + "_l", "fpkid", "BIGINT");
                        column(s, t.getAlias() + "_l", pkCol, pkType);
                        column(s, t.getAlias() + "_l", "flocaleid", "VARCHAR(20)");
                        multiLang = true;
                    }
                    column(s, t.getAlias() + "_l", p.getAlias(), p.getSqlType());
                }
            }
        }
    }

    private static void table(Statement s, String table, String pkCol, String pkType) throws SQLException {
        s.execute("CREATE TABLE IF NOT EXISTS " + table + " (" + pkCol + " " + pkType + " PRIMARY KEY)");
    }

    private static void column(Statement s, String table, String col, String type) throws SQLException {
        s.execute("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + col + " " + type);
    }
}
