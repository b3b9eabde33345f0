/*
 * Holds the identifiers that locate a business application's action for a plugin node, as bean
 * state with no logic. The same class backs more than one node type, and Node.getNodeType tells
 * them apart by the stored type code.
 */
package kd.ai.gai.core.engine.flow;

import java.util.List;

/**
 * Calls a business application's action: appId and serviceName name the application and its
 * action class, action the action name, operationType the OperationType code as text, and actionId
 * the operation record (gai_operation) the node was made from. Older flows declare the variables
 * in varList and outputVarList.
 */
public class JavaPluginAction extends Action {

    private static final long serialVersionUID = 1L;

    /**
     * A primitive long, so it reads 0 until set, unlike the nullable tool id of ToolAction.
     */
    private long actionId;
    private String appId;
    private String serviceName;
    private String action;
    /**
     * Kept as text, so a caller that needs the OperationType code converts it itself.
     */
    private String operationType;

    /**
     * Null unless an older flow set them, as neither list has an initializer.
     */
    @Deprecated
    private List<Var> varList;
    @Deprecated
    private List<Var> outputVarList;

    public long getActionId() {
        return actionId;
    }

    public void setActionId(long actionId) {
        this.actionId = actionId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getOperationType() {
        return operationType;
    }

    public void setOperationType(String operationType) {
        this.operationType = operationType;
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
