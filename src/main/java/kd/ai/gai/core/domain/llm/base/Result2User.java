/*
 * Carries what a model call returns toward the user: the status code and error text, the task id,
 * the answer content and reasoning, search results, retrieved chunks, function call responses,
 * token counts and the finish reason. It also stores paired timestamps around chunk retrieval, the
 * trust layer, the model call and the prompt step, but computes no durations from them. Every
 * field is plain state set by constructors or setters, with no validation and no derived values.
 */
package kd.ai.gai.core.domain.llm.base;

import java.util.List;

import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.domain.dto.FunctionCallResponse;
import kd.ai.gai.core.domain.dto.TrustLayerContext;
import kd.ai.gai.core.domain.llm.LLMSearchInfo;

/**
 * 将大模型内容展现给用户
 *
 */
public class Result2User {
    /**
     * functionCallResponseList is filled only by the six-argument constructor or this setter; the
     * other constructors leave it null.
     */
    public List<FunctionCallResponse> getFunctionCallResponseList() {
        return functionCallResponseList;
    }

    public void setFunctionCallResponseList(List<FunctionCallResponse> functionCallResponseList) {
        this.functionCallResponseList = functionCallResponseList;
    }

    /**
     * 外部接口没有成功则不为0
     **/
    private String code;
    /**
     * 错误描述
     **/
    private String errMsg;
    /**
     * 任务id
     **/
    private String taskId;

    /**
     * 正常返回时的内容
     **/
    private String content;

    /**
     * 思考过程内容
     **/
    private String think;

    /**
     * 检索完成后展示的结果信息
     **/
    private List<LLMSearchInfo> searchInfoList;
    /**
     * 增加信任层之后的返回结果
     **/
    private TrustLayerContext trustLayerContext;
    /**
     * 还原后的模型参数
     **/
    private String llmParamString;
    /**
     * 检索到的chunk片段
     **/
    private List<Chunk> chunkList;

    /**
     * chunk检索耗时
     **/
    private long beforeChunk;
    /**
     * Pairs with beforeChunk to bound chunk retrieval; no difference between the two is computed
     * here.
     */
    private long endChunk;

    /**
     * 信任层耗时起点
     **/
    private long startTrust;

    /**
     * 信任层耗时终点，即大模型请求起点
     **/
    private long endTrust;

    /**
     * 访问大模型耗时
     **/
    private long startLlm;

    /**
     * 大模型返回，还原模型耗时
     **/
    private long startPrompt;
    /**
     * Pairs with startPrompt.
     */
    private long endPrompt;
    /**
     * 输入tokens,有些大模型没有
     */
    private Long promptTokens;
    /**
     * 输出tokens,有些大模型没有
     */
    private Long completionTokens;
    /**
     * 输入输出总和tokens ,有些大模型没有
     */
    private Long totalTokens;


    /**
     * The underscored name gives the accessors getFinish_reason and setFinish_reason; it stays
     * null until set.
     */
    private String finish_reason;

    /**
     * Package-private, unlike the other fields, so code in this package can reach it directly.
     */
    List<FunctionCallResponse> functionCallResponseList;



    /**
     * Leaves strings, lists and Long token counts null and every timestamp at 0.
     */
    public Result2User() {
    }

    /**
     * 外部接口错误的时候
     *
     * @param code
     * @param errMsg
     * @param taskId
     */
    public Result2User(String code, String errMsg, String taskId, String content) {
        // Sets only these four fields; think, the lists and the token counts stay null.
        this.code = code;
        this.errMsg = errMsg;
        this.taskId = taskId;
        this.content = content;
    }

    /**
     * Adds the reasoning text to the four-argument form; function call responses stay null.
     */
    public Result2User(String code, String errMsg, String taskId, String think, String content) {
        this.code = code;
        this.errMsg = errMsg;
        this.taskId = taskId;
        this.think = think;
        this.content = content;
    }

    /**
     * Full form including function call responses; as with the other constructors, timing fields
     * stay 0 and token counts stay null.
     */
    public Result2User(String code, String errMsg, String taskId, String think, String content
            , List<FunctionCallResponse> functionCallResponseList
    ) {
        this.code = code;
        this.errMsg = errMsg;
        this.taskId = taskId;
        this.think = think;
        this.content = content;
        this.functionCallResponseList = functionCallResponseList;
    }


    /**
     * The timestamp accessors store whatever long the caller passes; no unit is fixed and no order
     * between start and end is checked.
     */
    public long getStartPrompt() {
        return startPrompt;
    }

    public void setStartPrompt(long startPrompt) {
        this.startPrompt = startPrompt;
    }

    public long getEndPrompt() {
        return endPrompt;
    }

    public void setEndPrompt(long endPrompt) {
        this.endPrompt = endPrompt;
    }

    public long getStartLlm() {
        return startLlm;
    }

    public void setStartLlm(long startLlm) {
        this.startLlm = startLlm;
    }

    public long getStartTrust() {
        return startTrust;
    }

    public void setStartTrust(long startTrust) {
        this.startTrust = startTrust;
    }

    public long getEndTrust() {
        return endTrust;
    }

    public void setEndTrust(long endTrust) {
        this.endTrust = endTrust;
    }

    public long getBeforeChunk() {
        return beforeChunk;
    }

    public void setBeforeChunk(long beforeChunk) {
        this.beforeChunk = beforeChunk;
    }

    public long getEndChunk() {
        return endChunk;
    }

    public void setEndChunk(long endChunk) {
        this.endChunk = endChunk;
    }

    public List<Chunk> getChunkList() {
        return chunkList;
    }

    public void setChunkList(List<Chunk> chunkList) {
        this.chunkList = chunkList;
    }

    public String getLlmParamString() {
        return llmParamString;
    }

    public void setLlmParamString(String llmParamString) {
        this.llmParamString = llmParamString;
    }

    public TrustLayerContext getTrustLayerContext() {
        return trustLayerContext;
    }

    public void setTrustLayerContext(TrustLayerContext trustLayerContext) {
        this.trustLayerContext = trustLayerContext;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public String getThink() {
        return think;
    }

    public void setThink(String think) {
        this.think = think;
    }

    public List<LLMSearchInfo> getSearchInfoList() {
        return searchInfoList;
    }

    public void setSearchInfoList(List<LLMSearchInfo> searchInfoList) {
        this.searchInfoList = searchInfoList;
    }

    /**
     * Token counts are boxed, so null tells an absent count apart from 0.
     */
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

    public String getFinish_reason() {
        return finish_reason;
    }

    public void setFinish_reason(String finish_reason) {
        this.finish_reason = finish_reason;
    }
}
