/*
 * Serializable bean for one piece of an open-API model answer: session and task ids, error code
 * and message, sequence number, stream and end flags, answer text, reasoning text and citation
 * text. It only holds values; the nine-argument constructor fills everything but the session id,
 * and nothing here enforces sequence order or end marking.
 */
package kd.ai.gai.core.engine;

import java.io.Serializable;

/**
 * One answer piece of an open-API LLM call (APILLMHandler), sent as JSON to the caller's SSE
 * stream or left in the pull cache under GaiCache.buildOpenApiKey(taskId, seqNo). A stream sends
 * several pieces numbered by seqNo from 0; the last one has end = true. A failed call carries
 * its error code and message and is always the last piece.
 */
public class APILLMData implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Never set by the constructor, so it stays null unless the setter is called.
     */
    private String sessionId;
    private String taskId;
    private String errCode;
    private String errMsg;
    /**
     * Primitive long, so a piece built with the no-arg constructor reads as seqNo 0, the same
     * number as a real first piece.
     */
    private long seqNo;
    private boolean stream;
    /**
     * Defaults to false; the no-arg constructor leaves a piece unmarked as last.
     */
    private boolean end;
    private String llmValue;
    /**
     * Reasoning text, held in its own field apart from llmValue.
     */
    private String llmThink;
    /**
     * JSON text of the cited knowledge (a list of APIReferenceData).
     */
    private String reference;

    public APILLMData() {
    }

    /**
     * Swapping llmValue and llmThink, both strings, compiles silently and stores answer text as
     * reasoning.
     */
    public APILLMData(String taskId, String errCode, String errMsg, long seqNo, boolean stream, boolean end,
                      String llmValue, String llmThink, String reference) {
        this.taskId = taskId;
        this.errCode = errCode;
        this.errMsg = errMsg;
        this.seqNo = seqNo;
        this.stream = stream;
        this.end = end;
        this.llmValue = llmValue;
        this.llmThink = llmThink;
        this.reference = reference;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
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

    public long getSeqNo() {
        return seqNo;
    }

    public void setSeqNo(long seqNo) {
        this.seqNo = seqNo;
    }

    public boolean isStream() {
        return stream;
    }

    public void setStream(boolean stream) {
        this.stream = stream;
    }

    public boolean isEnd() {
        return end;
    }

    public void setEnd(boolean end) {
        this.end = end;
    }

    public String getLlmValue() {
        return llmValue;
    }

    public void setLlmValue(String llmValue) {
        this.llmValue = llmValue;
    }

    public String getLlmThink() {
        return llmThink;
    }

    public void setLlmThink(String llmThink) {
        this.llmThink = llmThink;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }
}
