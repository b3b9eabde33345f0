/*
 * A serializable wrapper holding the shared OpenAI-style message list. Both the constructor and
 * the setter store the list as passed, without copying it.
 */
package kd.ai.gai.core.domain.llm.base;

import java.io.Serializable;
import java.util.List;

import kd.ai.gai.core.trust.annotation.MaskingField;

/**
 * 通义千问请求体中的 input 部分：对话消息。
 */
public class AliLlmParamInput implements Serializable {

    private static final long serialVersionUID = 1L;

    @MaskingField
    private List<MessageItem4AzureBaiduTencentXf> messages;

    public AliLlmParamInput() {
    }

    /**
     * There is no null check: a null list is stored and later returned as null.
     */
    public AliLlmParamInput(List<MessageItem4AzureBaiduTencentXf> messages) {
        this.messages = messages;
    }

    public List<MessageItem4AzureBaiduTencentXf> getMessages() {
        return messages;
    }

    public void setMessages(List<MessageItem4AzureBaiduTencentXf> messages) {
        this.messages = messages;
    }
}
