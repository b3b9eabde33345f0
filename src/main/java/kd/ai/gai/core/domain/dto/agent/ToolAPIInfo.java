/*
 * Describes one operation of a tool: its identity, its enabled and test state as strings, and its
 * input and output parameter trees built from ToolParam.
 */
package kd.ai.gai.core.domain.dto.agent;

import java.io.Serializable;
import java.util.List;

/**
 * 工具中的一个接口：名称、描述、操作 id、是否启用、位置、测试状态及入参、出参。
 */
public class ToolAPIInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String description;
    /**
     * Identifies the operation within the tool; nothing here checks that it is unique among a
     * tool's operations.
     */
    private String operationId;
    /**
     * A String flag, not a Boolean, so its values are whatever codes writers use; nothing here
     * validates them.
     */
    private String enable;
    private String location;
    private String testStatus;
    /**
     * Both parameter lists are null until set, unlike the lists in CosmicOpenAPIParam and Prompt
     * that start empty, so readers must null-check them.
     */
    private List<ToolParam> inputParams;
    private List<ToolParam> outputParams;

    public ToolAPIInfo() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getOperationId() {
        return operationId;
    }

    public void setOperationId(String operationId) {
        this.operationId = operationId;
    }

    public String getEnable() {
        return enable;
    }

    public void setEnable(String enable) {
        this.enable = enable;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getTestStatus() {
        return testStatus;
    }

    public void setTestStatus(String testStatus) {
        this.testStatus = testStatus;
    }

    public List<ToolParam> getInputParams() {
        return inputParams;
    }

    public void setInputParams(List<ToolParam> inputParams) {
        this.inputParams = inputParams;
    }

    public List<ToolParam> getOutputParams() {
        return outputParams;
    }

    public void setOutputParams(List<ToolParam> outputParams) {
        this.outputParams = outputParams;
    }
}
