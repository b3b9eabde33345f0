/*
 * Plain bean for a bill-query call from one flow node, carrying prebuilt QFilter conditions beside
 * the raw inputs.
 */
package kd.ai.gai.core.engine.message;

import java.util.Map;

import kd.ai.gai.core.engine.Message;
import kd.bos.orm.query.QFilter;

/**
 * A bill-query node's call: the filters built from the node's inputs (qFilter) and the input
 * values they were built from.
 */
public class BillQueryMessage extends Message {

    private static final long serialVersionUID = 1L;

    private long flowId;
    private int nodeId;
    /**
     * An array of conditions; the accessors getqFilter and setqFilter keep the field's lower-case
     * first letter in their names.
     */
    private QFilter[] qFilter;
    /**
     * The raw string inputs, kept alongside the filters that were built from them.
     */
    private Map<String, String> inputParams;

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

    public QFilter[] getqFilter() {
        return qFilter;
    }

    public void setqFilter(QFilter[] qFilter) {
        this.qFilter = qFilter;
    }

    public Map<String, String> getInputParams() {
        return inputParams;
    }

    public void setInputParams(Map<String, String> inputParams) {
        this.inputParams = inputParams;
    }
}
