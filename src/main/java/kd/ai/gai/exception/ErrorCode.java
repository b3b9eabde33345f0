/*
 * An immutable pair of an error code and its message template. Equality and the hash code depend
 * only on the code, so two instances with different messages count as the same error and collide
 * as keys in sets and maps; two null codes are also equal.
 */
package kd.ai.gai.exception;

import java.io.Serializable;
import java.util.Objects;

/**
 * 错误码：编码及其提示文本（文本中可带 %s 或 {0} 占位符）。编码相同即视为同一错误码。
 * Same shape as the host's kd.bos.exception.ErrorCode, for code that raises this product's own
 * KDException.
 */
public class ErrorCode implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String code;
    private final String message;

    public ErrorCode(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        return o instanceof ErrorCode && Objects.equals(code, ((ErrorCode) o).code);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(code);
    }

    @Override
    public String toString() {
        // Gives "code: message", with "null" for a missing part.
        return code + ": " + message;
    }
}
