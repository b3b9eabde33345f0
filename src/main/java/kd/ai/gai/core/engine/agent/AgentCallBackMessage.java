/*
 * Extends LLMParsedMessage with one field, the AgentMessage of the originating request, read and
 * written through a plain accessor pair.
 */
package kd.ai.gai.core.engine.agent;

import kd.ai.gai.core.engine.message.llmcallback.LLMParsedMessage;

/**
 * 智能体向大模型发出请求后的回调消息：大模型的解析结果（见 LLMParsedMessage），
 * 以及发起请求的 AgentMessage，回调时据此找回智能体、运行与规划方式。
 */
public class AgentCallBackMessage extends LLMParsedMessage {

    private static final long serialVersionUID = 1L;

    /**
     * Null until set.
     */
    private AgentMessage agentMessage;

    public AgentMessage getAgentMessage() {
        return agentMessage;
    }

    public void setAgentMessage(AgentMessage agentMessage) {
        this.agentMessage = agentMessage;
    }
}
