/*
 * Carries the inputs for one model call. These are a prompt id or Prompt object, sync and stream
 * flags, template parameters, chat history, the user's question, images, and knowledge repository
 * ids with a top-k. It also holds the LLMParsedMessage that replies are written into, the same
 * type LLMResponseData.convertToParsedMessage fills. Every field is null, 0 or false until set.
 */
package kd.ai.gai.core.engine.message;

import java.util.List;
import java.util.Map;

import kd.ai.gai.core.domain.dto.Prompt;
import kd.ai.gai.core.domain.llm.base.UserHistoryMessage;
import kd.ai.gai.core.engine.Message;
import kd.ai.gai.core.engine.message.llmcallback.LLMParsedMessage;

public class LLMMessage extends Message {

    private long promptId;
    private Prompt prompt;
    /**
     * Protected, unlike the other fields, so subclasses can read and write it without the
     * accessors.
     */
    protected boolean sync;
    /**
     * Defaults to false, so a call is non-streaming unless setStream(true) is called.
     */
    private boolean isStream;

    //参数表, 如data: languageName=英语; contentType=技术
    private Map<String, String> paramMap;

    //历史会话
    private List<UserHistoryMessage> history;

    //用户提问
    private String userInput;

    //回调用的链接到节点的消息对象
    private LLMParsedMessage callbackMessage;

    //知识库仓id列表
    private List<Long> repoIdList;

    //检索时，选择前k条
    private int useKnowledgeTopK;
    /**
     * Stays null unless setImages is called. Nothing here checks the list.
     */
    private List<String> images;


    public long getPromptId() {
        return promptId;
    }

    public void setPromptId(long promptId) {
        this.promptId = promptId;
    }

    public Prompt getPrompt() {
        return prompt;
    }

    public void setPrompt(Prompt prompt) {
        this.prompt = prompt;
    }

    public boolean isStream() {
        return isStream;
    }

    public void setStream(boolean stream) {
        isStream = stream;
    }

    public Map<String, String> getParamMap() {
        return paramMap;
    }

    public String getUserInput() {
        return userInput;
    }

    public void setUserInput(String userInput) {
        this.userInput = userInput;
    }

    public void setParamMap(Map<String, String> paramMap) {
        this.paramMap = paramMap;
    }

    public LLMParsedMessage getCallbackMessage() {
        return callbackMessage;
    }

    /**
     * Stored as given. The same object, once filled, is what callers read the reply from.
     */
    public void setCallbackMessage(LLMParsedMessage callbackMessage) {
        this.callbackMessage = callbackMessage;
    }

    public boolean isSync() {
        return sync;
    }

    public void setSync(boolean sync) {
        this.sync = sync;
    }

    public List<Long> getRepoIdList() {
        return repoIdList;
    }

    public void setRepoIdList(List<Long> repoIdList) {
        this.repoIdList = repoIdList;
    }

    /**
     * Returns 0 when never set, because the field is a primitive int.
     */
    public int getUseKnowledgeTopK() {
        return useKnowledgeTopK;
    }

    public void setUseKnowledgeTopK(int useKnowledgeTopK) {
        this.useKnowledgeTopK = useKnowledgeTopK;
    }

    public List<UserHistoryMessage> getHistory() {
        return history;
    }

    public void setHistory(List<UserHistoryMessage> history) {
        this.history = history;
    }

    public List<String> getImages() {
        return images;
    }

    public void setImages(List<String> images) {
        this.images = images;
    }
}
