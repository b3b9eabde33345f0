// Stand-in for the host platform class kd.bos.exception.BosErrorCode.
package kd.bos.exception;

/**
 * The host's shared error codes read by the module.
 */
public final class BosErrorCode {

    public static final ErrorCode canNotCast = new ErrorCode("bos.canNotCast", "Cannot cast: %s");
    public static final ErrorCode downloadFailed = new ErrorCode("bos.downloadFailed", "File download failed: %s");
    public static final ErrorCode fileIsExistFailed = new ErrorCode("bos.fileIsExistFailed", "File does not exist or cannot be checked: %s");
    public static final ErrorCode nullError = new ErrorCode("bos.nullError", "Null value: %s");

    private BosErrorCode() {
    }
}
