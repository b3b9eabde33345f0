/*
 * Holds the settings of a bill query action: an entity config, input, output and filter variable
 * lists, metadata and bill id strings, a filter string, a permission flag kept as text, model
 * parameters and a user chat history setting. Its only behaviour is recordHistoryRecord, which
 * uses the chat history setting to decide whether the action's output is recorded.
 */
package kd.ai.gai.core.engine.flow;

import java.util.List;
import java.util.Optional;

import kd.ai.gai.core.enuz.process.LLMContextSource;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;

public class BillNLQueryAction extends Action {
    /**
     * The spelling stands as is; its accessors use the same spelling, so bean-based serializers
     * derive the property name from it.
     */
    private QueryEntityConfig queryENtityConfig;
    private List<Var> varList;
    private List<Var> outputVarList;
    private List<Var> filterList;
    private String metaData;
    private String billId;
    private String filter;
    /**
     * A String, not a boolean; it is read through isPermission() and written through
     * setPermission(String).
     */
    private String isPermission;
    private String modelParams;
    /**
     * Its accessors are named getLLMUserChatHistory and setLLMUserChatHistory, so the bean
     * property name comes from them rather than from this field.
     */
    private LLMUserChatHistoryConfig llmUserChatHistoryConfig;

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

    public QueryEntityConfig getQueryENtityConfig() {
        return queryENtityConfig;
    }

    public void setQueryENtityConfig(QueryEntityConfig queryENtityConfig) {
        this.queryENtityConfig = queryENtityConfig;
    }

    public String getMetaData() {
        return metaData;
    }

    public void setMetaData(String metaData) {
        this.metaData = metaData;
    }

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public List<Var> getFilterList() {
        return filterList;
    }

    public void setFilterList(List<Var> filterList) {
        this.filterList = filterList;
    }

    public LLMUserChatHistoryConfig getLLMUserChatHistory() {
        return llmUserChatHistoryConfig;
    }

    public void setLLMUserChatHistory(LLMUserChatHistoryConfig llmUserChatHistoryConfig) {
        this.llmUserChatHistoryConfig = llmUserChatHistoryConfig;
    }

    public String isPermission() {
        return isPermission;
    }

    public void setPermission(String permission) {
        isPermission = permission;
    }

    public String getModelParams() {
        return modelParams;
    }

    public void setModelParams(String modelParams) {
        this.modelParams = modelParams;
    }

    @Override
    public Optional<ParamDirection> recordHistoryRecord() {
        // Returns OUTPUT only when a config exists, its open flag is on and its context source is
        // node_history. A missing config or a disabled flag yields empty. For example, an enabled
        // config with any other context source returns Optional.empty().
        if(llmUserChatHistoryConfig != null && llmUserChatHistoryConfig.getOpenUserChatHistory()) {
            if (llmUserChatHistoryConfig.getContextSource() == LLMContextSource.node_history) {
                return Optional.of(ParamDirection.OUTPUT);
            }
        }
        return Optional.empty();
    }
}
