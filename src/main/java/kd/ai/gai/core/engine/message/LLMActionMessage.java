package kd.ai.gai.core.engine.message;

import java.util.List;
import java.util.Map;

import kd.ai.gai.core.engine.Message;
import kd.ai.gai.core.engine.flow.PromptTemplateContent;

/**
 * A prompt (LLM) node's call. With a custom prompt it names the prompt id, the user input and
 * extra knowledge repositories; with an inline template it names the model service (llm) and the
 * template. params fills the prompt's {{variables}}. sync forces a synchronous call (nodes inside
 * a parallel block).
 */
public class LLMActionMessage extends Message {

    private static final long serialVersionUID = 1L;

    private long flowId;
    private int nodeId;
    private long promptId;
    private String userInput;
    private List<Long> repoIdList;
    private boolean stream = true;
    private boolean mergeLastMessageCard;
    private Map<String, String> params;
    private String llm;
    private PromptTemplateContent promptTemplateContent;
    private boolean sync;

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

    public long getPromptId() {
        return promptId;
    }

    public void setPromptId(long promptId) {
        this.promptId = promptId;
    }

    public String getUserInput() {
        return userInput;
    }

    public void setUserInput(String userInput) {
        this.userInput = userInput;
    }

    public List<Long> getRepoIdList() {
        return repoIdList;
    }

    public void setRepoIdList(List<Long> repoIdList) {
        this.repoIdList = repoIdList;
    }

    public boolean isStream() {
        return stream;
    }

    public void setStream(boolean stream) {
        this.stream = stream;
    }

    public boolean isMergeLastMessageCard() {
        return mergeLastMessageCard;
    }

    public void setMergeLastMessageCard(boolean mergeLastMessageCard) {
        this.mergeLastMessageCard = mergeLastMessageCard;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    public String getLlm() {
        return llm;
    }

    public void setLlm(String llm) {
        this.llm = llm;
    }

    public PromptTemplateContent getPromptTemplateContent() {
        return promptTemplateContent;
    }

    public void setPromptTemplateContent(PromptTemplateContent promptTemplateContent) {
        this.promptTemplateContent = promptTemplateContent;
    }

    public boolean isSync() {
        return sync;
    }

    public void setSync(boolean sync) {
        this.sync = sync;
    }
}
