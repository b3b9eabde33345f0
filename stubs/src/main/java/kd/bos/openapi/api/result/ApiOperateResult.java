// Part of the host stand-in (kd.bos.openapi): the answer data of a bill operation (save, delete,
// submit, audit...): one result row per bill and the success and failure counts.
package kd.bos.openapi.api.result;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ApiOperateResult extends ApiServiceResult {
    private static final long serialVersionUID = 1L;

    private List<Map<String, Object>> result = new ArrayList<>();
    private int successCount;
    private int failCount;

    public List<Map<String, Object>> getResult() {
        return result;
    }

    public void setResult(List<Map<String, Object>> result) {
        this.result = result;
    }

    public int getSuccessCount() {
        return successCount;
    }

    public void setSuccessCount(int successCount) {
        this.successCount = successCount;
    }

    public int getFailCount() {
        return failCount;
    }

    public void setFailCount(int failCount) {
        this.failCount = failCount;
    }
}
