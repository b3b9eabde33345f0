/*
 * Adds to the parsed LLM callback the LLM enum value for the model, the finish reason string and
 * any tool-call responses, with snake_case field and accessor names.
 */
package kd.ai.gai.core.engine.message.llmcallback;

import java.util.List;

import kd.ai.gai.core.domain.dto.FunctionCallResponse;
import kd.ai.gai.core.enuz.LLM;

/**
 * <h1>OpenAI 格式的回调消息</h1>
 */
public class OpenAIChatCallBackMessage extends LLMParsedMessage {

    private LLM llm;
    private String finish_reason;
    /**
     * Null until setTools_call is called; the list is stored by reference.
     */
    private List<FunctionCallResponse> tools_call;

    public List<FunctionCallResponse> getTools_call() {
        return tools_call;
    }

    public void setTools_call(List<FunctionCallResponse> tools_call) {
        this.tools_call = tools_call;
    }

    public LLM getLlm() {
        return llm;
    }

    public void setLlm(LLM llm) {
        this.llm = llm;
    }

    public String getFinish_reason() {
        return finish_reason;
    }

    public void setFinish_reason(String finish_reason) {
        this.finish_reason = finish_reason;
    }
}
