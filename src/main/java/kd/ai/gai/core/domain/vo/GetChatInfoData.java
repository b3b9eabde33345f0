/*
 * Serializable bean for a chat configuration: model, prompt template, model style, custom style
 * and a success flag, set through constructors of growing length or plain setters.
 */
package kd.ai.gai.core.domain.vo;

import java.io.Serializable;

/**
 * 对话配置信息（getChatInfo 动作的 data）：模型、提示词模板、模型风格、自定义风格及配置是否成功。
 */
public class GetChatInfoData implements Serializable {

    private static final long serialVersionUID = 1L;

    private String llm;
    private String promptTemplate;
    private String llmStyle;
    private String llmCustomStyle;
    /**
     * Defaults to true, so the no-arg and three-argument constructors yield a successful
     * configuration; only the longer constructors or the setter can make it false.
     */
    private boolean configSuccess = true;

    public GetChatInfoData() {
    }

    /**
     * Leaves llmCustomStyle null and configSuccess true.
     */
    public GetChatInfoData(String llm, String promptTemplate, String llmStyle) {
        this.llm = llm;
        this.promptTemplate = promptTemplate;
        this.llmStyle = llmStyle;
    }

    /**
     * Leaves llmCustomStyle null; the flag is taken as given.
     */
    public GetChatInfoData(String llm, String promptTemplate, String llmStyle, boolean configSuccess) {
        this.llm = llm;
        this.promptTemplate = promptTemplate;
        this.llmStyle = llmStyle;
        this.configSuccess = configSuccess;
    }

    /**
     * Only constructor that sets every field, including llmCustomStyle.
     */
    public GetChatInfoData(String llm, String promptTemplate, String llmStyle, String llmCustomStyle, boolean configSuccess) {
        this.llm = llm;
        this.promptTemplate = promptTemplate;
        this.llmStyle = llmStyle;
        this.llmCustomStyle = llmCustomStyle;
        this.configSuccess = configSuccess;
    }

    public String getLlm() {
        return llm;
    }

    public void setLlm(String llm) {
        this.llm = llm;
    }

    public String getPromptTemplate() {
        return promptTemplate;
    }

    public void setPromptTemplate(String promptTemplate) {
        this.promptTemplate = promptTemplate;
    }

    public String getLlmStyle() {
        return llmStyle;
    }

    public void setLlmStyle(String llmStyle) {
        this.llmStyle = llmStyle;
    }

    /**
     * Null unless set by the five-argument constructor or the setter.
     */
    public String getLlmCustomStyle() {
        return llmCustomStyle;
    }

    public void setLlmCustomStyle(String llmCustomStyle) {
        this.llmCustomStyle = llmCustomStyle;
    }

    public boolean isConfigSuccess() {
        return configSuccess;
    }

    public void setConfigSuccess(boolean configSuccess) {
        this.configSuccess = configSuccess;
    }
}
