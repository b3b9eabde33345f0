/*
 * Holds one model-gateway notification for an asynchronous model task as it enters the engine, in
 * one of two forms told apart by parsedResult. One form holds raw model lines in result; the other
 * holds text, reasoning and search results already in llmValue, llmThinkValue and searchInfoList.
 * copyHeaderTo moves the gateway bookkeeping into a subtype instance. For example, LLMSplitMessage
 * can be built from a raw message and then be given its own answer fields.
 */
package kd.ai.gai.core.engine.message.llmcallback;

import java.util.List;

import kd.ai.gai.core.domain.llm.LLMSearchInfo;
import kd.ai.gai.core.engine.ActionCallbackMessage;

/**
 * One answer piece of an asynchronous model task as the model gateway notifies it
 * (GaiCallBackService.llmNotify), before it is parsed for its consumer. id is the gateway task
 * id, streamSeqNO numbers the pieces of a stream from 0, status is the gateway's state of the
 * piece ("success", "stopped", ...). The answer comes either as the model's raw lines (result,
 * parsed by the model's LlmService) or, with parsedResult set, already as text, reasoning and
 * search results (after the trust layer went over it).
 */
public class LLMRawMessage extends ActionCallbackMessage {

    private static final long serialVersionUID = 1L;

    private long id;
    /**
     * A primitive, so a non-stream reply left unset also reads 0, the same as a stream's first
     * piece.
     */
    private int streamSeqNO;
    private String errCode;
    private String errMsg;
    private boolean stream;
    private String status;
    /**
     * Defaults to false, so a fresh message is in the raw-lines form until whoever fills the
     * parsed fields also sets this.
     */
    private boolean parsedResult;
    private String llmValue;
    private String llmThinkValue;
    private List<LLMSearchInfo> searchInfoList;
    private List<String> result;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getStreamSeqNO() {
        return streamSeqNO;
    }

    public void setStreamSeqNO(int streamSeqNO) {
        this.streamSeqNO = streamSeqNO;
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
        return stream;
    }

    public void setStream(boolean stream) {
        this.stream = stream;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isParsedResult() {
        return parsedResult;
    }

    public void setParsedResult(boolean parsedResult) {
        this.parsedResult = parsedResult;
    }

    public String getLlmValue() {
        return llmValue;
    }

    public void setLlmValue(String llmValue) {
        this.llmValue = llmValue;
    }

    public String getLlmThinkValue() {
        return llmThinkValue;
    }

    public void setLlmThinkValue(String llmThinkValue) {
        this.llmThinkValue = llmThinkValue;
    }

    public List<LLMSearchInfo> getSearchInfoList() {
        return searchInfoList;
    }

    public void setSearchInfoList(List<LLMSearchInfo> searchInfoList) {
        this.searchInfoList = searchInfoList;
    }

    /**
     * The model's raw lines of this piece (stream: one server-sent line each; otherwise one
     * element holding the whole reply).
     */
    public List<String> getResult() {
        return result;
    }

    public void setResult(List<String> result) {
        this.result = result;
    }

    /**
     * Copies the gateway fields (id, sequence number, error, stream, status) and the chat session
     * into target, leaving its answer fields alone.
     */
    public <T extends LLMRawMessage> T copyHeaderTo(T target) {
        // The chat session id goes through the inherited getter and setter; it is the only copied
        // field not declared in this class.
        target.setChatSessionId(getChatSessionId());
        // The answer fields parsedResult, llmValue, llmThinkValue, searchInfoList and result are
        // not copied, so the target keeps its own; LLMSplitMessage.of copies them separately.
        target.setId(id);
        target.setStreamSeqNO(streamSeqNO);
        target.setErrCode(errCode);
        target.setErrMsg(errMsg);
        target.setStream(stream);
        target.setStatus(status);
        // Returning the typed target lets a caller construct and fill in one expression, as in
        // raw.copyHeaderTo(new LLMSplitMessage()).
        return target;
    }

    @Override
    public String toString() {
        // searchInfoList and the inherited fields are not printed, while llmValue and result are,
        // so the whole answer text appears wherever this string is logged.
        return "LLMRawMessage{" + "id=" + id + ", streamSeqNO=" + streamSeqNO + ", errCode='" + errCode + '\''
                + ", errMsg='" + errMsg + '\'' + ", stream=" + stream + ", status='" + status + '\''
                + ", parsedResult=" + parsedResult + ", llmValue='" + llmValue + '\'' + ", llmThinkValue='"
                + llmThinkValue + '\'' + ", result=" + result + '}';
    }
}
