/*
 * Carries one prompt node's model call from the flow engine to its handler. It adds the flow and
 * node identity, a card-merge flag, an optional model service and an inline template to what
 * LLMMessage already holds. Prompt variables are not stored in a field of this class: they pass
 * through to the inherited parameter map, so getParams and getParamMap see one map.
 */
package kd.ai.gai.core.engine.message;

import java.util.Map;

import kd.ai.gai.core.engine.flow.PromptTemplateContent;

/**
 * A prompt (LLM) node's call, handled by LLMActionHandler. It is an LLMMessage of the node: with
 * a custom prompt it names the prompt id, the user input and extra knowledge repositories; with
 * an inline template it names the model service (llm) and the template. params are the prompt's
 * {{variable}} values (the LLMMessage parameter map). sync forces a synchronous call (nodes inside
 * a parallel block).
 */
public class LLMActionMessage extends LLMMessage {

    private static final long serialVersionUID = 1L;

    private long flowId;
    private int nodeId;
    private boolean mergeLastMessageCard;
    private String llm;
    private PromptTemplateContent promptTemplateContent;

    /**
     * A new message is always in streaming mode; a caller that needs a single blocking answer has
     * to turn streaming off after construction.
     */
    public LLMActionMessage() {
        setStream(true);
    }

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

    public boolean isMergeLastMessageCard() {
        return mergeLastMessageCard;
    }

    public void setMergeLastMessageCard(boolean mergeLastMessageCard) {
        this.mergeLastMessageCard = mergeLastMessageCard;
    }

    /**
     * The prompt variables; the same map as getParamMap().
     */
    public Map<String, String> getParams() {
        return getParamMap();
    }

    /**
     * Hands the map straight to setParamMap, so whatever that setter does with an earlier map
     * applies here too.
     */
    public void setParams(Map<String, String> params) {
        setParamMap(params);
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
}
