/*
 * Carries only a summary message; the failures of the individual branches are read through
 * getSuppressed on the caught exception.
 */
package kd.ai.gai.flow.flow.core;

/**
 * Raised when asynchronous branches of a flow failed. Each failed branch is attached as a
 * suppressed exception, normally a NodeExecuteException naming the node that failed.
 */
public class AsyncThreadsFailedException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public AsyncThreadsFailedException(String message) {
        super(message);
    }
}
