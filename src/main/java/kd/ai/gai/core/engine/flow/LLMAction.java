/*
 * Configures a large-model step in a flow: the model service and prompt to use, the input mappers
 * that apply, whether replies stream and show as messages, multimodal image settings and
 * chat-history settings. Its only behaviour is recordHistoryRecord, which reports that the step's
 * history is recorded on the output side.
 */
package kd.ai.gai.core.engine.flow;

import java.util.Optional;

import kd.ai.gai.core.flow.param.dimension.ParamDirection;

public class LLMAction extends Action {
    /**
     * Constant key names for the mappers and the multimodal image URL; this class itself never
     * reads them.
     */
    public static final String REPO_MAPPER = "repoMapper";
    public static final String USERINPUT_MAPPER = "userInputMapper";
    public static final String MULTI_MODEL_IMAGE_URL = "multiModelImageUrl";
    private long llmPromptId;
    /**
     * Streaming and showing the message are both on unless they are turned off.
     */
    private boolean isStream = true;

    private boolean showMessage = true;
    private VarMapper userInputMapper;
    private boolean mergeLastMessageCard;
    @Deprecated
    private VarMapper repoMapper;
    private int promptType = 3;
    // 大模型服务
    private String llm;
    // 提示词
    private PromptTemplateContent promptTemplateContent = new PromptTemplateContent();
    // 多模态
    private boolean enableMultiModel;
    private int multiModelImageServer;
    private String modelParams;
    /**
     * Null until it is set, since this class supplies no default config.
     */
    private LLMUserChatHistoryConfig llmUserChatHistoryConfig;
    public long getLlmPromptId() {
        return llmPromptId;
    }

    public void setLlmPromptId(long llmPromptId) {
        this.llmPromptId = llmPromptId;
    }

    /**
     * The field is named isStream, but the accessors isStream and setStream form the JavaBeans
     * property stream.
     */
    public boolean isStream() {
        return isStream;
    }

    public void setStream(boolean stream) {
        isStream = stream;
    }

    public VarMapper getUserInputMapper() {
        return userInputMapper;
    }

    public void setUserInputMapper(VarMapper userInputMapper) {
        this.userInputMapper = userInputMapper;
    }

    public boolean isMergeLastMessageCard() {
        return mergeLastMessageCard;
    }

    public void setMergeLastMessageCard(boolean mergeLastMessageCard) {
        this.mergeLastMessageCard = mergeLastMessageCard;
    }

    public VarMapper getRepoMapper() {
        return repoMapper;
    }

    public void setRepoMapper(VarMapper repoMapper) {
        this.repoMapper = repoMapper;
    }

    public int getPromptType() {
        return promptType;
    }

    public void setPromptType(int promptType) {
        this.promptType = promptType;
    }

    public String getLlm() {
        return llm;
    }

    public void setLlm(String llm) {
        this.llm = llm;
    }

    /**
     * Non-null on a new action, because the field is created together with the object.
     */
    public PromptTemplateContent getPromptTemplateContent() {
        return promptTemplateContent;
    }

    public void setPromptTemplateContent(PromptTemplateContent promptTemplateContent) {
        this.promptTemplateContent = promptTemplateContent;
    }

    /**
     * The accessors are named after LLMUserChatHistory rather than after the field, so JavaBeans
     * introspection sees a property called LLMUserChatHistory.
     */
    public LLMUserChatHistoryConfig getLLMUserChatHistory() {
        return llmUserChatHistoryConfig;
    }

    public void setLLMUserChatHistory(LLMUserChatHistoryConfig llmUserChatHistoryConfig) {
        this.llmUserChatHistoryConfig = llmUserChatHistoryConfig;
    }

    public boolean isEnableMultiModel() {
        return enableMultiModel;
    }

    public void setEnableMultiModel(boolean enableMultiModel) {
        this.enableMultiModel = enableMultiModel;
    }

    public int getMultiModelImageServer() {
        return multiModelImageServer;
    }

    public void setMultiModelImageServer(int multiModelImageServer) {
        this.multiModelImageServer = multiModelImageServer;
    }

    public String getModelParams() {
        return modelParams;
    }

    public void setModelParams(String modelParams) {
        this.modelParams = modelParams;
    }

    /**
     * Always returns OUTPUT, whatever the step's settings are.
     */
    @Override
    public Optional<ParamDirection> recordHistoryRecord() {
        return Optional.of(ParamDirection.OUTPUT);
    }

    public boolean isShowMessage() {
        return showMessage;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }
}
