// Host stand-in: a handle on a transaction opened by TX. Closing the outermost handle commits,
// or rolls back when any handle was marked for rollback.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.exception.KDException;

public final class TXHandle implements AutoCloseable {
    private final Connection connection;
    private final Runnable onEnd;
    private int depth = 1;
    private boolean rollback;

    TXHandle(Connection connection, Runnable onEnd) {
        this.connection = connection;
        this.onEnd = onEnd;
    }

    TXHandle join() {
        depth++;
        return this;
    }

    Connection connection() {
        return connection;
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (--depth > 0) {
            return;
        }
        onEnd.run();
        try (Connection c = connection) {
            if (rollback) {
                c.rollback();
            } else {
                c.commit();
            }
            c.setAutoCommit(true);
        } catch (SQLException e) {
            throw new KDException(e, new kd.bos.exception.ErrorCode("host.db", "transaction failed: %s"), e.getMessage());
        }
    }
}
