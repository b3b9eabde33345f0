/*
 * Flow node holding settings for a user prompt step: a type, an option source, input and output
 * variable lists, and flags for multi-select, free user input and automatic stream closing. It
 * also has a key for an option parameter group in the inherited parameter map.
 */
package kd.ai.gai.core.engine.flow;

import java.util.List;

public class AskUserAction extends Action {

    /**
     * 选项参数
     */
    public static final String OPTION_PARAMS = "optionParams";

    private List<Var> varList;
    private List<Var> outputVarList;

    private String askUserType;
    private String optionSource;
    private boolean allowMultiSelect;

    /**
     * Free input and automatic closing default to true. Multi-select defaults to false, and the
     * lists and strings stay null until set.
     */
    private boolean allowUserInput = true;

    private boolean sseAutoClose = true;

    public List<Var> getOutputVarList() {
        return outputVarList;
    }

    public void setOutputVarList(List<Var> outputVarList) {
        this.outputVarList = outputVarList;
    }

    public List<Var> getVarList() {
        return varList;
    }

    public void setVarList(List<Var> varList) {
        this.varList = varList;
    }

    public boolean isAllowUserInput() {
        return allowUserInput;
    }

    public void setAllowUserInput(boolean allowUserInput) {
        this.allowUserInput = allowUserInput;
    }

    public boolean isSseAutoClose() {
        return sseAutoClose;
    }

    public void setSseAutoClose(boolean sseAutoClose) {
        this.sseAutoClose = sseAutoClose;
    }

    public String getAskUserType() {
        return askUserType;
    }

    public void setAskUserType(String askUserType) {
        this.askUserType = askUserType;
    }

    public String getOptionSource() {
        return optionSource;
    }

    public void setOptionSource(String optionSource) {
        this.optionSource = optionSource;
    }

    public boolean isAllowMultiSelect() {
        return allowMultiSelect;
    }

    public void setAllowMultiSelect(boolean allowMultiSelect) {
        this.allowMultiSelect = allowMultiSelect;
    }

    /**
     * The returned key can be passed to the inherited add, set, remove and clear methods, like the
     * input and output group keys.
     */
    public String getOptionParamGroup() {
        return OPTION_PARAMS;
    }
}
