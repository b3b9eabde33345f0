/*
 * Collects what one model reply, or one stream piece, yields: answer text, reasoning text, stop
 * reason, web search entries, function calls and token counts. Every field starts null and is
 * filled through its setter by whatever parses the reply, so callers must null-check each getter
 * before use. Unlike the message and history types beside it, this class is not Serializable.
 */
package kd.ai.gai.core.domain.llm.base;

import java.util.List;

import kd.ai.gai.core.domain.dto.FunctionCallResponse;
import kd.ai.gai.core.domain.llm.LLMSearchInfo;

/**
 * 从一次（或流式中一段）大模型返回中解析出的结果：内容、思考内容、结束原因、联网搜索信息、函数调用及 token 用量。
 * A field left null means the reply did not carry it.
 */
public class ModelResult {

    private String content;
    private String think;
    /**
     * The field keeps its snake_case name, so the bean accessors are getFinish_reason and
     * setFinish_reason; renaming the field changes the property name that any bean mapper sees.
     */
    private String finish_reason;
    private List<LLMSearchInfo> searchInfoList;
    private List<FunctionCallResponse> functionCallResponseList;
    /**
     * The token counts are boxed Long, so a reply without usage data stays null rather than
     * reading as zero; nothing here checks that the total equals prompt plus completion.
     */
    private Long promptTokens;
    private Long completionTokens;
    private Long totalTokens;

    public ModelResult() {
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getThink() {
        return think;
    }

    public void setThink(String think) {
        this.think = think;
    }

    public String getFinish_reason() {
        return finish_reason;
    }

    public void setFinish_reason(String finish_reason) {
        this.finish_reason = finish_reason;
    }

    public List<LLMSearchInfo> getSearchInfoList() {
        return searchInfoList;
    }

    public void setSearchInfoList(List<LLMSearchInfo> searchInfoList) {
        this.searchInfoList = searchInfoList;
    }

    public List<FunctionCallResponse> getFunctionCallResponseList() {
        return functionCallResponseList;
    }

    public void setFunctionCallResponseList(List<FunctionCallResponse> functionCallResponseList) {
        this.functionCallResponseList = functionCallResponseList;
    }

    public Long getPromptTokens() {
        return promptTokens;
    }

    public void setPromptTokens(Long promptTokens) {
        this.promptTokens = promptTokens;
    }

    public Long getCompletionTokens() {
        return completionTokens;
    }

    public void setCompletionTokens(Long completionTokens) {
        this.completionTokens = completionTokens;
    }

    public Long getTotalTokens() {
        return totalTokens;
    }

    public void setTotalTokens(Long totalTokens) {
        this.totalTokens = totalTokens;
    }
}
