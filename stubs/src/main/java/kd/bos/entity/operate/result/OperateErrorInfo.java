// Stand-in for the host platform class kd.bos.entity.operate.result.OperateErrorInfo.
package kd.bos.entity.operate.result;

/**
 * An error of an operation on one entity.
 */
public class OperateErrorInfo implements IOperateInfo {
    private String errorCode;
    private String message;
    private Object pkValue;

    public OperateErrorInfo() {
    }

    public OperateErrorInfo(String errorCode, String message, Object pkValue) {
        this.errorCode = errorCode;
        this.message = message;
        this.pkValue = pkValue;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public Object getPkValue() {
        return pkValue;
    }

    public void setPkValue(Object pkValue) {
        this.pkValue = pkValue;
    }

    @Override
    public String toString() {
        return message;
    }
}
