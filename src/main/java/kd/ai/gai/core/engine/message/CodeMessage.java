/*
 * Plain bean for one code-node run.
 */
package kd.ai.gai.core.engine.message;

import java.util.Map;

import kd.ai.gai.core.engine.Message;

/**
 * A code node's call: the script, its language code (ScriptLanguage), the input values exposed
 * to it (always with chatSessionId) and whether a JSON answer is parsed into outputs.
 */
public class CodeMessage extends Message {

    private static final long serialVersionUID = 1L;

    private long flowId;
    private int nodeId;
    private String code;
    /**
     * The language is a text code, not an enum, so an unknown code is not rejected here.
     */
    private String language;
    /**
     * false when never set.
     */
    private boolean enableParseJson;
    /**
     * Object values, so inputs need not be strings; the map is held by reference, not copied.
     */
    private Map<String, Object> inParams;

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

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public boolean isEnableParseJson() {
        return enableParseJson;
    }

    public void setEnableParseJson(boolean enableParseJson) {
        this.enableParseJson = enableParseJson;
    }

    public Map<String, Object> getInParams() {
        return inParams;
    }

    public void setInParams(Map<String, Object> inParams) {
        this.inParams = inParams;
    }
}
