// Stand-in for the host platform class kd.bos.exception.KDBizException.
package kd.bos.exception;

/**
 * A business error meant to be shown to the user. A plain message gets the generic code "###".
 */
public class KDBizException extends KDException {
    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(message);
    }

    public KDBizException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }

    public KDBizException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(cause, errorCode, args);
    }
}
