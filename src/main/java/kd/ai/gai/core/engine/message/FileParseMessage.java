/*
 * Plain bean for one file-parse node call.
 */
package kd.ai.gai.core.engine.message;

import java.util.Map;

import kd.ai.gai.core.engine.Message;

/**
 * A file-parse node's call: its input values by name (for example "files", a JSON list of
 * uploaded files).
 */
public class FileParseMessage extends Message {

    private static final long serialVersionUID = 1L;

    private long flowId;
    private int nodeId;
    /**
     * Values are strings only, so structured inputs such as the file list travel as JSON text.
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

    public Map<String, String> getInputParams() {
        return inputParams;
    }

    public void setInputParams(Map<String, String> inputParams) {
        this.inputParams = inputParams;
    }
}
