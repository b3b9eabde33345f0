// Stand-in for the host platform class kd.bos.db.DBRoute.
package kd.bos.db;

/**
 * A database route by key (aidb, ...). Every route reaches the one store (HostStore).
 */
public class DBRoute {
    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    public String getRouteKey() {
        return routeKey;
    }

    @Override
    public String toString() {
        return routeKey;
    }
}
