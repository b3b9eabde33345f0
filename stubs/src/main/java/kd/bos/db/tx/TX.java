// Host stand-in: the host's transaction scope. TX.required() opens a transaction on the store for
// this thread, or joins the one already open; the store's calls on this thread run in it.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.HostStore;
import kd.bos.exception.KDException;

public final class TX {
    private static final ThreadLocal<TXHandle> CURRENT = new ThreadLocal<>();

    private TX() {
    }

    /** Opens a transaction, or joins this thread's open one. */
    public static TXHandle required() {
        TXHandle open = CURRENT.get();
        if (open != null) {
            return open.join();
        }
        try {
            Connection c = HostStore.connection();
            c.setAutoCommit(false);
            TXHandle handle = new TXHandle(c, CURRENT::remove);
            CURRENT.set(handle);
            return handle;
        } catch (SQLException e) {
            throw new KDException(e, new kd.bos.exception.ErrorCode("host.db", "transaction failed: %s"), e.getMessage());
        }
    }

    /** This thread's open transaction's connection, or null. */
    public static Connection connection() {
        TXHandle open = CURRENT.get();
        return open == null ? null : open.connection();
    }
}
