/*
 * Mutable holder for one variable that a node reads or produces: its variable id, the id of the
 * node that owns it and that node's parameter name; the async factories key their maps by the same
 * variable id.
 */
package kd.ai.gai.core.flow.build.async;

public class DependencyVariable {
    private String variableId;
    /**
     * For inputs this is the referenced node; AbstractAsyncBlockNodeBuilderFactory compares it
     * with the container id to decide whether a reference stays inside a block.
     */
    private int nodeId;
    private String paramName;

    public DependencyVariable(String variableId, int nodeId, String paramName) {
        this.variableId = variableId;
        this.nodeId = nodeId;
        this.paramName = paramName;
    }

    public String getVariableId() {
        return variableId;
    }

    public void setVariableId(String variableId) {
        this.variableId = variableId;
    }

    public int getNodeId() {
        return nodeId;
    }

    public void setNodeId(int nodeId) {
        this.nodeId = nodeId;
    }

    public String getParamName() {
        return paramName;
    }

    public void setParamName(String paramName) {
        this.paramName = paramName;
    }
}
