// Stand-in for the host platform class kd.bos.exception.KDException.
package kd.bos.exception;

import java.text.MessageFormat;
import java.util.regex.Pattern;

/**
 * The host's runtime exception: carries an ErrorCode, and its message is the code's message
 * filled with the arguments (String.format when it holds %, else MessageFormat {0}).
 */
public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private static final Pattern INDEXED = Pattern.compile("\\{\\d+\\}");

    private final ErrorCode errorCode;

    /** A plain message, under the generic code "###". */
    public KDException(String message) {
        this((Throwable) null, new ErrorCode("###", message));
    }

    public KDException(ErrorCode errorCode, Object... args) {
        this((Throwable) null, errorCode, args);
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode == null ? null : errorCode.getMessage(), args), cause != null ? cause : lastThrowable(args));
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    /** A throwable handed as last argument (e.g. new KDException(code, ex)) becomes the cause. */
    private static Throwable lastThrowable(Object[] args) {
        if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
            return (Throwable) args[args.length - 1];
        }
        return null;
    }

    static String format(String text, Object[] args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        try {
            if (text.indexOf('%') >= 0) {
                return String.format(text, args);
            }
            if (INDEXED.matcher(text).find()) {
                return MessageFormat.format(text, args);
            }
        } catch (IllegalArgumentException e) {
            return text;
        }
        return text;
    }
}
