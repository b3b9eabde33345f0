// Stand-in for kd.ai.vdb.VDBManager of the maker's vector-DB library (in-memory replacement).
package kd.ai.vdb;

/**
 * Hands out clients. The default client is one in-memory store shared by the whole process;
 * callers keep tenants apart by collection name.
 */
public final class VDBManager {

    private static final VDBClient DEFAULT_CLIENT = new VDBClient();

    private VDBManager() {
    }

    public static VDBClient getDefaultClient() {
        return DEFAULT_CLIENT;
    }
}
