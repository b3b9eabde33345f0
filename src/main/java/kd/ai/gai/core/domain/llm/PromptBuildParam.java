/*
 * A mutable bag of everything needed to assemble one model request: who asks, the streaming and
 * reference flags, the style, a system prompt template with its variables, prior messages,
 * retrieved knowledge chunks, the current input, a custom parameter JSON and uploaded images.
 * Every field is set through a setter and returned as stored. The lists, the map and the image
 * array are held by reference, not copied, so changes the caller makes after setting them show
 * through.
 */
package kd.ai.gai.core.domain.llm;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.domain.llm.base.UserHistoryMessage;
import kd.ai.gai.core.enuz.LlmStyle;

/**
 * 构建大模型请求的输入：用户、是否流式、是否要求引用格式、模型风格、系统提示词模板、变量、历史消息、
 * 知识片段、用户输入、自定义参数 JSON 及用户上传的图片（多模态内容）。
 */
public class PromptBuildParam {

    private String user;
    private boolean stream;
    /**
     * This is a boxed Boolean, so it can be null as well as true or false, unlike the primitive
     * stream flag.
     */
    private Boolean reference;
    /**
     * This is the same enum that the param classes' setLlmStyle branches on: CREATIVITY,
     * PRECISION, or the balanced fallback.
     */
    private LlmStyle llmStyle;
    private String systemPromptTemplate;
    private Map<String, String> variableMap;
    private List<UserHistoryMessage> history;
    private List<Chunk> chunkList;
    private String userInput;
    /**
     * The JSON is stored unparsed; nothing here reads or checks its keys.
     */
    private String customParamJson;
    /**
     * This is the same JSONArray type that MessageItem4AzureBaiduTencentXf holds as userImages.
     */
    private JSONArray userImages;

    public PromptBuildParam() {
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public boolean isStream() {
        return stream;
    }

    public void setStream(boolean stream) {
        this.stream = stream;
    }

    public Boolean getReference() {
        return reference;
    }

    public void setReference(Boolean reference) {
        this.reference = reference;
    }

    public LlmStyle getLlmStyle() {
        return llmStyle;
    }

    public void setLlmStyle(LlmStyle llmStyle) {
        this.llmStyle = llmStyle;
    }

    public String getSystemPromptTemplate() {
        return systemPromptTemplate;
    }

    public void setSystemPromptTemplate(String systemPromptTemplate) {
        this.systemPromptTemplate = systemPromptTemplate;
    }

    public Map<String, String> getVariableMap() {
        return variableMap;
    }

    public void setVariableMap(Map<String, String> variableMap) {
        this.variableMap = variableMap;
    }

    public List<UserHistoryMessage> getHistory() {
        return history;
    }

    public void setHistory(List<UserHistoryMessage> history) {
        this.history = history;
    }

    public List<Chunk> getChunkList() {
        return chunkList;
    }

    public void setChunkList(List<Chunk> chunkList) {
        this.chunkList = chunkList;
    }

    public String getUserInput() {
        return userInput;
    }

    public void setUserInput(String userInput) {
        this.userInput = userInput;
    }

    public String getCustomParamJson() {
        return customParamJson;
    }

    public void setCustomParamJson(String customParamJson) {
        this.customParamJson = customParamJson;
    }

    public JSONArray getUserImages() {
        return userImages;
    }

    public void setUserImages(JSONArray userImages) {
        this.userImages = userImages;
    }
}
