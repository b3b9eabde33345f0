/*
 * A runtime exception carrying an ErrorCode, whose message is the code's text with the arguments
 * filled in. The first two constructors chain to the third, which formats the text and picks the
 * cause, either the explicit one or a Throwable given as last argument. Formatting never throws;
 * when it fails the unformatted text is kept.
 */
package kd.ai.gai.exception;

import java.text.MessageFormat;
import java.util.regex.Pattern;

/**
 * GAI 自身的运行时异常：携带错误码，异常信息为错误码文本填入参数后的结果
 * （文本含 % 时用 String.format，含 {0} 时用 MessageFormat）。
 * <p>
 * It is deliberately not a subclass of the host's kd.bos.exception.KDException: callers catch
 * both in one multi-catch and tell them apart with instanceof.
 */
public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;
    private static final Pattern INDEXED = Pattern.compile("\\{\\d+\\}");

    private final ErrorCode errorCode;

    /** A plain message, under the generic code "###". */
    public KDException(String message) {
        // The cast selects the three-argument constructor; a bare null would also fit the
        // ErrorCode, Object... one.
        this((Throwable) null, new ErrorCode("###", message));
    }

    public KDException(ErrorCode errorCode, Object... args) {
        this((Throwable) null, errorCode, args);
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        // An explicit cause wins over a Throwable in args, and that Throwable is still passed to
        // the formatter as an argument.
        super(format(errorCode == null ? null : errorCode.getMessage(), args), cause != null ? cause : lastThrowable(args));
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    /** A throwable handed as last argument becomes the cause. */
    private static Throwable lastThrowable(Object[] args) {
        if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
            return (Throwable) args[args.length - 1];
        }
        return null;
    }

    private static String format(String text, Object[] args) {
        if (text == null || args == null || args.length == 0) {
            // Without arguments the text is returned as it is, placeholders included.
            return text;
        }
        try {
            if (text.indexOf('%') >= 0) {
                // '%' is tested first: "user %s not found" with "u1" gives "user u1 not found",
                // but "{0} is 50%" goes here, fails as a format and comes back unformatted.
                return String.format(text, args);
            }
            // Only numbered placeholders such as {0} switch to MessageFormat; text such as
            // "{name}" is left as it is.
            if (INDEXED.matcher(text).find()) {
                return MessageFormat.format(text, args);
            }
        } catch (IllegalArgumentException e) {
            return text;
        }
        return text;
    }
}
