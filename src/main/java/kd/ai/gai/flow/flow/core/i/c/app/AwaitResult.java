/*
 * Immutable outcome of an Await, built only through success or fail.
 */
package kd.ai.gai.flow.flow.core.i.c.app;

import kd.bos.exception.ErrorCode;

/**
 * What an Await returns: either the data received with its error code, or a failure (timeout,
 * cancellation, interruption).
 */
public final class AwaitResult {

    /**
     * Shared failure instance: fail() carries no data or error code, so every failure is this same
     * object.
     */
    private static final AwaitResult FAIL = new AwaitResult(false, null, null);

    private final boolean success;
    private final Object data;
    private final ErrorCode errorCode;

    private AwaitResult(boolean success, Object data, ErrorCode errorCode) {
        this.success = success;
        this.data = data;
        this.errorCode = errorCode;
    }

    /**
     * The error code travels with the data and may be null; success does not check it.
     */
    public static AwaitResult success(Object data, ErrorCode errorCode) {
        return new AwaitResult(true, data, errorCode);
    }

    public static AwaitResult fail() {
        return FAIL;
    }

    public boolean isSuccess() {
        return success;
    }

    public Object getData() {
        return data;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
