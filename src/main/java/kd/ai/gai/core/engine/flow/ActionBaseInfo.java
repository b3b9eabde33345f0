/*
 * Mutable holder for a flow node's ID, input and output variables, model value, repo names, repo
 * type and icon path. It has plain getters and setters and performs no checks. Lists and strings
 * stay null until set, and actionId defaults to 0.
 */
package kd.ai.gai.core.engine.flow;

import java.util.List;

/**
 * 生成流程中获取节点信息的类
 */
public class ActionBaseInfo {
    private int actionId;
    //输出变量
    private List<Var> outputVarList;
    //输入变量
    private List<Var> inputVarList;
    private String llmPromptLLM;
    private List<String> repoName;
    private String repoType;
    private String iconPath;

    public List<Var> getOutputVarList() {
        return outputVarList;
    }

    public void setOutputVarList(List<Var> outputVarList) {
        this.outputVarList = outputVarList;
    }

    public List<Var> getInputVarList() {
        return inputVarList;
    }

    public void setInputVarList(List<Var> inputVarList) {
        this.inputVarList = inputVarList;
    }

    public String getLlmPromptLLM() {
        return llmPromptLLM;
    }

    public void setLlmPromptLLM(String llmPromptLLM) {
        this.llmPromptLLM = llmPromptLLM;
    }

    public List<String> getRepoName() {
        return repoName;
    }

    public void setRepoName(List<String> repoName) {
        this.repoName = repoName;
    }

    public String getRepoType() {
        return repoType;
    }

    public void setRepoType(String repoType) {
        this.repoType = repoType;
    }

    public int getActionId() {
        return actionId;
    }

    public void setActionId(int actionId) {
        this.actionId = actionId;
    }

    public String getIconPath() {
        return iconPath;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }
}
