/*
 * Abstract base for callback messages built after an LLM response has been parsed. It holds the
 * task id and sequence number, error code and message, stream and end flags, the text and
 * reasoning values with their accumulated forms, a parsed JSON result, citations and search info,
 * collector state and token counts. It is pure state with accessors and holds no logic. Subclasses
 * derive their outputs from these fields, as LLMActionCallbackMessage does from jsonValue,
 * llmValue, llmThink and citationInfos.
 */
package kd.ai.gai.core.engine.message.llmcallback;

import java.util.List;
import java.util.Map;

import kd.ai.gai.core.domain.llm.LLMSearchInfo;
import kd.ai.gai.core.domain.vo.KnowledgeCitationData;
import kd.ai.gai.core.engine.ActionCallbackMessage;

/**
 * <p>解析后的回调消息</p>
 */

public abstract class LLMParsedMessage extends ActionCallbackMessage {

    /**
     * 任务id
     */
    private String taskId;

    /**
     * 错误码
     */
    private String errCode;
    /**
     * Set independently of errCode; nothing here keeps the two consistent.
     */
    private String errMsg;
    /**
     * 序列号
     */
    private int seqNo;

    /**
     * Exposed as bean property stream through isStream/setStream.
     */
    private boolean isStream;

    /**
     * 是否解析llmValue
     */
    private boolean parseOutput;
    /**
     * 是否结束
     */
    private boolean isEnd;
    /**
     * LLM返回的文本值
     */
    private String llmValue;

    /**
     * Returned under reasoning_output by LLMActionCallbackMessage when no JSON result is present.
     */
    private String llmThink;

    /**
     * Null until set; stored by reference.
     */
    private List<LLMSearchInfo> searchInfos;
    private String allMsg;

    /**
     * Stored separately from llmThink and never derived from it here.
     */
    private String allThink;
    /**
     * json格式的文本结果
     */
    private Map<String, String> jsonValue;
    /**
     * 用户选择的附件文件id
     */
    private List<Long> fileIdList;
    /**
     * 是否返回引用源数据
     */
    private boolean referenceOutput = true;

    /**
     * Serialized into reference_output by LLMActionCallbackMessage; null until set.
     */
    private List<KnowledgeCitationData> citationInfos;

    /**
     * 回调时，收集器的变量信息
     */
    Map<String, Object> runtimeDoc;
    /**
     * 回调时，收集器的用户属性推理结果存储
     */
    String memoryProperties;

    /**
     * Boxed, so an unset count reads as null rather than 0.
     */
    private Long promptTokens;

    private Long completionTokens;

    /**
     * Stored on its own and not computed from promptTokens and completionTokens; callers must keep
     * the three in step.
     */
    private Long totalTokens;

    /**
     * Returns true unless setReferenceOutput(false) was called, because the field starts as true.
     */
    public boolean isReferenceOutput() {
        return referenceOutput;
    }

    public void setReferenceOutput(boolean referenceOutput) {
        this.referenceOutput = referenceOutput;
    }

    public List<KnowledgeCitationData> getCitationInfos() {
        return citationInfos;
    }

    public void setCitationInfos(List<KnowledgeCitationData> citationInfos) {
        this.citationInfos = citationInfos;
    }

    public List<Long> getFileIdList() {
        return fileIdList;
    }

    public void setFileIdList(List<Long> fileIdList) {
        this.fileIdList = fileIdList;
    }

    public String getLlmValue() {
        return llmValue;
    }

    public void setLlmValue(String llmValue) {
        this.llmValue = llmValue;
    }

    public String getErrCode() {
        return errCode;
    }

    public void setErrCode(String errCode) {
        this.errCode = errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public boolean isStream() {
        return isStream;
    }

    public void setStream(boolean stream) {
        isStream = stream;
    }

    public int getSeqNo() {
        return seqNo;
    }

    public void setSeqNo(int seqNo) {
        this.seqNo = seqNo;
    }

    public boolean isParseOutput() {
        return parseOutput;
    }

    public void setParseOutput(boolean parseOutput) {
        this.parseOutput = parseOutput;
    }

    /**
     * Exposed as bean property end through isEnd/setEnd.
     */
    public boolean isEnd() {
        return isEnd;
    }

    public void setEnd(boolean end) {
        isEnd = end;
    }

    public Map<String, String> getJsonValue() {
        return jsonValue;
    }

    public void setJsonValue(Map<String, String> jsonValue) {
        this.jsonValue = jsonValue;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getAllMsg() {
        return allMsg;
    }

    public void setAllMsg(String allMsg) {
        this.allMsg = allMsg;
    }

    /**
     * The runtimeDoc and memoryProperties fields are package-private, so classes in this package
     * can also reach them without these accessors.
     */
    public Map<String, Object> getRuntimeDoc() {
        return runtimeDoc;
    }

    public void setRuntimeDoc(Map<String, Object> runtimeDoc) {
        this.runtimeDoc = runtimeDoc;
    }

    public String getMemoryProperties() {
        return memoryProperties;
    }

    public void setMemoryProperties(String memoryProperties) {
        this.memoryProperties = memoryProperties;
    }

    public List<LLMSearchInfo> getSearchInfos() {
        return searchInfos;
    }

    public void setSearchInfos(List<LLMSearchInfo> searchInfos) {
        this.searchInfos = searchInfos;
    }

    public String getLlmThink() {
        return llmThink;
    }

    public void setLlmThink(String llmThink) {
        this.llmThink = llmThink;
    }

    public String getAllThink() {
        return allThink;
    }

    public void setAllThink(String allThink) {
        this.allThink = allThink;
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
