/*
 * Describes one callable operation of a tool: the owning tool id and type, its id, name and
 * description, the wrapped input and output parameter definitions, and an enabled flag that
 * defaults to true. Both parameter lists start as empty ArrayLists, and the getters return those
 * same lists, so callers may add through them directly or through addInputParam and
 * addOutputParam. The setters can replace a list with null or with an unmodifiable list. The add
 * methods recover from null, but adding to an unmodifiable list throws
 * UnsupportedOperationException.
 */
package kd.ai.gai.core.domain.dto.tool;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.agent.tool.ToolConstant;

/**
 * 工具操作定义
 */
public class ToolOperation implements Serializable {

    /**
     * 工具ID（关联 ToolDefinition）
     */
    private Long toolId;

    /**
     * 工具类型
     */
    private ToolConstant.ToolType type;

    /**
     * 操作ID
     */
    private String operationId;

    /**
     * 操作名称
     */
    private String operationName;

    /**
     * 操作描述
     */
    private String operationDescription;

    /**
     * 输入参数列表（包含 ParamDefinition 的 paramWay 字段）
     */
    private List<ParamDefinitionWrapper> inputParams = new ArrayList<>();

    /**
     * 输出参数列表（包含 ParamDefinition 的 paramWay 字段）
     */
    private List<ParamDefinitionWrapper> outputParams = new ArrayList<>();

    /**
     * 是否启用
     */
    private boolean enable = true;

    public Long getToolId() {
        return toolId;
    }

    public void setToolId(Long toolId) {
        this.toolId = toolId;
    }

    public ToolConstant.ToolType getType() {
        return type;
    }

    public void setType(ToolConstant.ToolType type) {
        this.type = type;
    }

    public String getOperationId() {
        return operationId;
    }

    public void setOperationId(String operationId) {
        this.operationId = operationId;
    }

    public String getOperationName() {
        return operationName;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    public String getOperationDescription() {
        return operationDescription;
    }

    public void setOperationDescription(String operationDescription) {
        this.operationDescription = operationDescription;
    }

    public List<ParamDefinitionWrapper> getInputParams() {
        return inputParams;
    }

    public void setInputParams(List<ParamDefinitionWrapper> inputParams) {
        this.inputParams = inputParams;
    }

    public List<ParamDefinitionWrapper> getOutputParams() {
        return outputParams;
    }

    public void setOutputParams(List<ParamDefinitionWrapper> outputParams) {
        this.outputParams = outputParams;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    /**
     * 添加输入参数
     */
    public void addInputParam(ParamDefinitionWrapper param) {
        // setInputParams(null) can leave the field null, so a fresh list is created before adding;
        // duplicates are not filtered.
        if (inputParams == null) {
            inputParams = new ArrayList<>();
        }
        inputParams.add(param);
    }

    /**
     * 添加输出参数
     */
    public void addOutputParam(ParamDefinitionWrapper param) {
        // Same lazy creation as for inputs, so adding after setOutputParams(null) works instead of
        // throwing NullPointerException.
        if (outputParams == null) {
            outputParams = new ArrayList<>();
        }
        outputParams.add(param);
    }
}
