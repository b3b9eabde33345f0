/*
 * Joins an operation result's overall message and its error or validation messages into one text,
 * with one line each.
 */
package kd.ai.gai.core.util;

import java.util.List;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;

/**
 * 操作结果的提示文本。
 */
public final class OperationResultUtil {

    private OperationResultUtil() {
    }

    /**
     * The operation's message followed by each error or validation message, one per line.
     */
    public static String getOperationResultMessage(OperationResult opResult) {
        if (opResult == null) {
            // A missing result gives an empty string, not null, so callers can show the text
            // directly.
            return "";
        }
        StringBuilder sb = new StringBuilder();
        if (opResult.getMessage() != null) {
            sb.append(opResult.getMessage());
        }
        List<IOperateInfo> infos = opResult.getAllErrorOrValidateInfo();
        if (infos != null) {
            for (IOperateInfo info : infos) {
                // The newline only goes between parts: "Saved" with two errors gives
                // "Saved\nE1\nE2", and with no message it is "E1\nE2".
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                sb.append(info.getMessage());
            }
        }
        return sb.toString();
    }
}
