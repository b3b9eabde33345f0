/*
 * Mutable carrier for one tool call, bundling the tool definition, the chosen operation, the
 * string input values and the session id. Every field starts as null and is filled through its
 * setter. Nothing here checks that the operation belongs to the definition or that the inputs
 * match its parameters.
 */
package kd.ai.gai.core.domain.dto.tool;

import java.util.Map;

/**
 * 工具执行请求
 */
public class ToolExecutionRequest {

    /**
     * 工具定义
     */
    private ToolDefinition definition;

    /**
     * 工具操作
     */
    private ToolOperation operation;

    /**
     * 输入参数值
     */
    private Map<String, String> inputValues;

    /**
     * 会话ID
     */
    private String sessionId;

    public ToolDefinition getDefinition() {
        return definition;
    }

    public void setDefinition(ToolDefinition definition) {
        this.definition = definition;
    }

    public ToolOperation getOperation() {
        return operation;
    }

    public void setOperation(ToolOperation operation) {
        this.operation = operation;
    }

    public Map<String, String> getInputValues() {
        return inputValues;
    }

    public void setInputValues(Map<String, String> inputValues) {
        this.inputValues = inputValues;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
