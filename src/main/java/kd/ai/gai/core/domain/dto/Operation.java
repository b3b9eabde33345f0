/*
 * Carries one operation's identity, kind and variable lists. The seven-argument constructor sets
 * every field except action and the two Var lists, which stay null until their setters run.
 */
package kd.ai.gai.core.domain.dto;

import java.io.Serializable;
import java.util.List;

import kd.ai.gai.core.engine.flow.Var;
import kd.ai.gai.core.enuz.OperationType;

/**
 * 预置操作：一个业务应用中可由流程调用的操作（微服务或动作），及其入参、出参。
 */
public class Operation implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A primitive long, so an unset id reads as 0 rather than null.
     */
    private long id;
    private String number;
    // 业务应用 id
    private String bizAppId;
    /**
     * A separate field from bizAppId; both are strings kept exactly as given.
     */
    private String appId;
    private String serviceName;
    /**
     * Stored as an OperationType value; nothing here ties it to action or serviceName.
     */
    private OperationType operationType;
    /**
     * A primitive flag, false unless set.
     */
    private boolean preset;
    /**
     * The only string field the constructor leaves out, so it is null after construction.
     */
    private String action;
    /**
     * Input and output lists are null, not empty, when never set, so readers must check for null
     * before iterating.
     */
    private List<Var> inputVarList;
    private List<Var> outputVarList;

    public Operation() {
    }

    public Operation(long id, String number, String bizAppId, String appId, String serviceName, OperationType operationType, boolean preset) {
        this.id = id;
        this.number = number;
        this.bizAppId = bizAppId;
        this.appId = appId;
        this.serviceName = serviceName;
        this.operationType = operationType;
        this.preset = preset;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getBizAppId() {
        return bizAppId;
    }

    public void setBizAppId(String bizAppId) {
        this.bizAppId = bizAppId;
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

    public OperationType getOperationType() {
        return operationType;
    }

    public void setOperationType(OperationType operationType) {
        this.operationType = operationType;
    }

    public boolean isPreset() {
        return preset;
    }

    public void setPreset(boolean preset) {
        this.preset = preset;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public List<Var> getInputVarList() {
        return inputVarList;
    }

    public void setInputVarList(List<Var> inputVarList) {
        this.inputVarList = inputVarList;
    }

    public List<Var> getOutputVarList() {
        return outputVarList;
    }

    public void setOutputVarList(List<Var> outputVarList) {
        this.outputVarList = outputVarList;
    }
}
