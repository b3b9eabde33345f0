// Stand-in for kd.ai.vdb.VDBException of the maker's vector-DB library (in-memory replacement).
package kd.ai.vdb;

/**
 * Failure of a vector-DB operation: unknown or existing collection, bad row, bad parameters.
 */
public class VDBException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public VDBException(String message) {
        super(message);
    }

    public VDBException(String message, Throwable cause) {
        super(message, cause);
    }
}
