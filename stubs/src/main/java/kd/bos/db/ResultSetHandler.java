// Stand-in for the host platform interface kd.bos.db.ResultSetHandler.
package kd.bos.db;

import java.sql.ResultSet;

/**
 * Turns the result set of a DB.query into the caller's value.
 */
@FunctionalInterface
public interface ResultSetHandler<T> {
    T handle(ResultSet resultSet) throws Exception;
}
