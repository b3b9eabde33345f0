// Stand-in for the host platform enum kd.bos.openapi.common.constant.ApiOperationType: the bill
// operations an OpenAPI can run, by operation key.
package kd.bos.openapi.common.constant;

public enum ApiOperationType {
    SAVE("save"),
    QUERY("query"),
    DELETE("delete"),
    SUBMIT("submit"),
    UNSUBMIT("unsubmit"),
    AUDIT("audit"),
    UNAUDIT("unaudit"),
    ENABLE("enable"),
    DISABLE("disable");

    private final String op;

    ApiOperationType(String op) {
        this.op = op;
    }

    public String getOp() {
        return op;
    }
}
