// Stand-in for the host platform class kd.bos.entity.botp.runtime.ConvertOperationResult: whether a
// push succeeded, its message and the ids of the target bills it made.
package kd.bos.entity.botp.runtime;

import java.util.LinkedHashSet;
import java.util.Set;

public class ConvertOperationResult {
    private boolean success;
    private String message;
    private String sourceEntityNumber;
    private String targetEntityNumber;
    private Set<Object> targetBillIds = new LinkedHashSet<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    public void setSourceEntityNumber(String sourceEntityNumber) {
        this.sourceEntityNumber = sourceEntityNumber;
    }

    public String getTargetEntityNumber() {
        return targetEntityNumber;
    }

    public void setTargetEntityNumber(String targetEntityNumber) {
        this.targetEntityNumber = targetEntityNumber;
    }

    public Set<Object> getTargetBillIds() {
        return targetBillIds;
    }

    public void setTargetBillIds(Set<Object> targetBillIds) {
        this.targetBillIds = targetBillIds == null ? new LinkedHashSet<>() : targetBillIds;
    }
}
