/*
 * Holds a code node's source text, its language code and the JSON-parsing switch as bean state;
 * whatever executes the node reads them through the getters.
 */
package kd.ai.gai.core.engine.flow;

import java.util.List;

/**
 * Runs user code (language is a ScriptLanguage code: "platformscript" when empty, or
 * "javascript") with the node inputs; the returned value becomes the outputs, parsed as JSON when
 * enableParseJson is on. Older flows declare the variables in varList and outputVarList.
 */
public class CodeAction extends Action {

    private static final long serialVersionUID = 1L;

    private String code;
    private String language;
    /**
     * A primitive, so a node stored without this field reads false and its returned value is not
     * parsed as JSON.
     */
    private boolean enableParseJson;

    /**
     * The legacy lists have no initializer, so the getters return null unless an older flow set
     * them.
     */
    @Deprecated
    private List<Var> varList;
    @Deprecated
    private List<Var> outputVarList;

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
