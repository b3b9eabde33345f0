/*
 * Plain bean for one bill-save call from a flow node.
 */
package kd.ai.gai.core.engine.message;

import java.util.Map;

import kd.ai.gai.core.engine.Message;

/**
 * A bill-save node's call: the bill type (form id) to save and the field values, by field name.
 */
public class BillSaveMessage extends Message {

    private static final long serialVersionUID = 1L;

    private long flowId;
    private int nodeId;
    /**
     * Despite its name, this holds the bill type (form id), not a record id.
     */
    private String bizId;
    /**
     * Values are Object rather than String, unlike most node messages, so non-text values can be
     * carried.
     */
    private Map<String, Object> inputParams;

    public long getFlowId() {
        return flowId;
    }

    public void setFlowId(long flowId) {
        this.flowId = flowId;
    }

    public int getNodeId() {
        return nodeId;
    }

    public void setNodeId(int nodeId) {
        this.nodeId = nodeId;
    }

    public String getBizId() {
        return bizId;
    }

    public void setBizId(String bizId) {
        this.bizId = bizId;
    }

    public Map<String, Object> getInputParams() {
        return inputParams;
    }

    public void setInputParams(Map<String, Object> inputParams) {
        this.inputParams = inputParams;
    }
}
