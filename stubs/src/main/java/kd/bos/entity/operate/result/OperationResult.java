// Stand-in for the host platform class kd.bos.entity.operate.result.OperationResult.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;

/**
 * The outcome of an operation (save, delete, audit...) on some entities: success, how many
 * entities, the keys of those it succeeded on, and the errors. addErrorInfo records an error and
 * marks the result failed.
 */
public class OperationResult {
    private boolean success = true;
    private int billCount;
    private String message;
    private final List<Object> successPkIds = new ArrayList<>();
    private ValidateResultCollection validateResult = new ValidateResultCollection();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public int getBillCount() {
        return billCount;
    }

    public void setBillCount(int billCount) {
        this.billCount = billCount;
    }

    /** The message set, or the errors' messages joined when none was set. */
    public String getMessage() {
        if (message != null) {
            return message;
        }
        List<String> texts = new ArrayList<>();
        getAllErrorOrValidateInfo().forEach(i -> texts.add(i.getMessage()));
        return String.join("; ", texts);
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    public void setValidateResult(ValidateResultCollection validateResult) {
        this.validateResult = validateResult;
    }

    public void addErrorInfo(OperateErrorInfo error) {
        ValidateResult r = new ValidateResult();
        r.addErrorInfo(error);
        validateResult.addValidateError(r);
        success = false;
    }

    /** Every error of every check. */
    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        List<IOperateInfo> out = new ArrayList<>();
        for (ValidateResult r : validateResult.getValidateErrors()) {
            out.addAll(r.getAllErrorInfo());
        }
        return out;
    }
}
