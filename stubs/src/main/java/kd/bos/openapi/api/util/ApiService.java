// Stand-in for the host platform enum kd.bos.openapi.api.util.ApiService: the standard OpenAPI
// operations and the shape of the data each one answers.
package kd.bos.openapi.api.util;

import kd.bos.openapi.api.result.ApiOperateResult;
import kd.bos.openapi.api.result.ApiQueryResult;
import kd.bos.openapi.api.result.ApiServiceResult;

public enum ApiService {
    SAVE,
    QUERY,
    DELETE,
    SUBMIT,
    UNSUBMIT,
    AUDIT,
    UNAUDIT,
    ENABLE,
    DISABLE;

    /** An empty answer of this operation, showing its fields. */
    public ApiServiceResult getResultType() {
        return this == QUERY ? new ApiQueryResult() : new ApiOperateResult();
    }
}
