/*
 * One field-operator-value triple with bean accessors; value is untyped, so whatever type the
 * parser produces is kept as is.
 */
package kd.ai.gai.core.nl2filter;

/**
 * 单个过滤条件：字段、比较符、值（由大模型按 JSON 生成，fastjson 解析）
 */
public class FilterCondition {

    private String property;

    private String operator;

    private Object value;

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // Prints the three parts joined by spaces, for example "status = A"; a missing part prints
        // as null.
        return property + " " + operator + " " + value;
    }
}
