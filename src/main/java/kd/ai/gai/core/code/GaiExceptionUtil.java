/*
 * Static helpers that build an ErrorCode from a GaiErrorCode's code and message. The throw
 * variants wrap that ErrorCode in a KDBizException, and checkCondition throws only when its
 * condition is false.
 */
package kd.ai.gai.core.code;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/**
 * Turns a {@link GaiErrorCode} into the host's ErrorCode, or throws it as a KDBizException. The
 * code's text may hold String.format placeholders (%s, %1$s); the arguments given fill them.
 */
public final class GaiExceptionUtil {

    private GaiExceptionUtil() {
    }

    public static ErrorCode buildErr(GaiErrorCode code) {
        return new ErrorCode(code.getCode(), code.getMsg());
    }

    /**
     * extMsg fills the message template; a template without "%" comes back unchanged and extMsg is
     * dropped. A null extMsg fills a "%s" placeholder with "null".
     */
    public static ErrorCode buildExtMsgErr(GaiErrorCode code, String extMsg) {
        return new ErrorCode(code.getCode(), format(code.getMsg(), extMsg));
    }

    /** An error answered by the vision (cvp) service: its own code and description. */
    public static ErrorCode buildCvpErr(int errCode, String description) {
        return new ErrorCode(String.valueOf(errCode), description);
    }

    public static void throwGaiException(GaiErrorCode code) {
        throw new KDBizException(buildErr(code));
    }

    public static void throwGaiException(GaiErrorCode code, String extMsg) {
        throw new KDBizException(buildExtMsgErr(code, extMsg));
    }

    public static void throwFormatGaiException(GaiErrorCode code, Object... args) {
        throw new KDBizException(new ErrorCode(code.getCode(), format(code.getMsg(), args)));
    }

    public static void throwFormatGaiException(Throwable cause, GaiErrorCode code, Object... args) {
        throw new KDBizException(cause, new ErrorCode(code.getCode(), format(code.getMsg(), args)));
    }

    public static void checkCondition(boolean condition, GaiErrorCode code) {
        if (!condition) {
            throwGaiException(code);
        }
    }

    /**
     * Formatting is skipped when there are no args, no template, or no "%" in it, so a literal
     * message stays as written. With args "a", the template "x %s" becomes "x a". Too few args for
     * the placeholders makes String.format throw MissingFormatArgumentException.
     */
    private static String format(String template, Object... args) {
        if (args == null || args.length == 0 || template == null || !template.contains("%")) {
            return template;
        }
        return String.format(template, args);
    }
}
