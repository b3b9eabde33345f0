/*
 * One comparison in the condition tree: a left operand located by paramPath and typed by
 * paramType, an operator, and a right side that is either another path or, when constValue is
 * true, the literal held in expectedConst.
 */
package kd.ai.gai.core.flow.condition.model;

import kd.ai.gai.core.flow.condition.Enum.Operator;

public class ConditionRow extends ConditionNode {
    // 左操作数 paramPath参数路径
    private String paramPath;

    // 左操作数名称
    private String paramName;

    // 左操作数类型
    private String paramType;

    // 操作符
    private Operator operator;

    // 是否为常量或THIS变量
    private boolean constValue;

    // 右操作数路径,常量或this没有该参数
    private String expectedPath;

    /**
     * Right-operand counterpart of paramName.
     */
    private String expectedName;

    // 如果是常量或THIS变量
    private String expectedConst;

    public ConditionRow() {
        // Fixing type here keeps it equal to the "CONDITION" tag the adapter dispatches on, so a
        // row written and read back returns as a ConditionRow.
        this.type = "CONDITION";
    }

    // ==== Getters/Setters ====
    public String getParamPath() {
        return paramPath;
    }

    public void setParamPath(String paramPath) {
        this.paramPath = paramPath;
    }

    public String getParamName() {
        return paramName;
    }

    public void setParamName(String paramName) {
        this.paramName = paramName;
    }

    public String getParamType() {
        return paramType;
    }

    public void setParamType(String paramType) {
        this.paramType = paramType;
    }

    public Operator getOperator() {
        return operator;
    }

    public void setOperator(Operator operator) {
        this.operator = operator;
    }

    public boolean isConstValue() {
        return constValue;
    }

    /**
     * This flag decides which right-hand field is meaningful; the setter leaves the other field
     * unchanged.
     */
    public void setConstValue(boolean constValue) {
        this.constValue = constValue;
    }

    public String getExpectedPath() {
        return expectedPath;
    }

    public void setExpectedPath(String expectedPath) {
        this.expectedPath = expectedPath;
    }

    public String getExpectedName() {
        return expectedName;
    }

    public void setExpectedName(String expectedName) {
        this.expectedName = expectedName;
    }

    public String getExpectedConst() {
        return expectedConst;
    }

    public void setExpectedConst(String expectedConst) {
        this.expectedConst = expectedConst;
    }
}
