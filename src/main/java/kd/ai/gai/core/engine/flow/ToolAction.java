/*
 * Holds the tool record id and the operation id of a tool node as bean state; whatever invokes the
 * tool reads them through the getters.
 */
package kd.ai.gai.core.engine.flow;

import java.util.List;

/**
 * Calls an operation (operationId) of a tool (toolId, the tool record): REST, platform action or
 * MCP. Older flows declare the variables in varList and outputVarList.
 */
public class ToolAction extends Action {

    private static final long serialVersionUID = 1L;

    /**
     * Boxed, so an unset tool reads null rather than 0.
     */
    private Long toolId;
    private String operationId;

    /**
     * Null unless an older flow set them, as neither list has an initializer.
     */
    @Deprecated
    private List<Var> varList;
    @Deprecated
    private List<Var> outputVarList;

    public Long getToolId() {
        return toolId;
    }

    public void setToolId(Long toolId) {
        this.toolId = toolId;
    }

    public String getOperationId() {
        return operationId;
    }

    public void setOperationId(String operationId) {
        this.operationId = operationId;
    }

    public List<Var> getVarList() {
        return varList;
    }

    public void setVarList(List<Var> varList) {
        this.varList = varList;
    }

    public List<Var> getOutputVarList() {
        return outputVarList;
    }

    public void setOutputVarList(List<Var> outputVarList) {
        this.outputVarList = outputVarList;
    }
}
