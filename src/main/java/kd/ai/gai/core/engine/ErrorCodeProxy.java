/*
 * Holds an error code with a message format and its arguments, and turns them into the platform
 * ErrorCode carrying the formatted message.
 */
package kd.ai.gai.core.engine;

import kd.bos.exception.ErrorCode;

/**
 * 错误代码处理代理类
 */
public class ErrorCodeProxy {
    private final String errorCode;
    private final String errorFormat;
    private final Object[] args;

    public ErrorCodeProxy(String errorCode, String errorFormat, Object... args) {
        this.errorCode = errorCode;
        this.errorFormat = errorFormat;
        this.args = args;
    }

    public String getCode() {
        return errorCode;
    }

    public String getMessage() {
        // With no arguments the format is returned untouched, so any '%' in it is never parsed.
        // Otherwise ("Missing %s", "id") gives "Missing id".
        if (args == null || args.length == 0) {
            return errorFormat;
        }
        return String.format(errorFormat, args);
    }

    public ErrorCode getErrorCode() {
        return new ErrorCode(errorCode, getMessage());
    }
}
