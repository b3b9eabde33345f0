/*
 * Holds one chunk of a model reply and copies it into an LLMParsedMessage through
 * convertToParsedMessage. The chunk carries the current text and reasoning, its end, stream and
 * sequence values, optional running totals, citations, JSON values, search hits and token counts.
 * The constructor fills only the per-chunk values, and the optional ones are set afterwards
 * through setters. convertToParsedMessage copies an optional value only when it is present, so the
 * target keeps what it already holds for any value that is missing here. Fields other than the
 * token counts are package-private, so classes in the same package can read and write them
 * directly.
 */
package kd.ai.gai.core.engine.llm.model;

import java.util.List;
import java.util.Map;

import kd.ai.gai.core.domain.llm.LLMSearchInfo;
import kd.ai.gai.core.domain.vo.KnowledgeCitationData;
import kd.ai.gai.core.engine.message.llmcallback.LLMParsedMessage;

import org.apache.commons.lang3.StringUtils;

public class LLMResponseData {

    /**
     * Sets only the five per-chunk values. allMsg, allThink, the citation, JSON and search
     * collections, and the token counts stay null until their setters are called.
     */
    public LLMResponseData(String msg,String think,boolean end,boolean stream,int seqNo){
        this.msg=msg;
        this.think=think;
        this.end=end;
        this.stream=stream;
        this.seqNo=seqNo;
    }


    public void convertToParsedMessage(LLMParsedMessage llmParsedMessage) {

        // The five per-chunk values are copied every time, so a null msg or think here replaces
        // whatever value the target held with null.
        llmParsedMessage.setStream(this.stream);
        llmParsedMessage.setEnd(this.end);
        llmParsedMessage.setSeqNo(this.seqNo);
        llmParsedMessage.setLlmValue(this.msg);
        llmParsedMessage.setLlmThink(this.think);

        // StringUtils.isNotEmpty is false for both null and "". In either case the target's
        // earlier value is left alone, so an allMsg of "" does not clear an allMsg already set on
        // the target.
        if(StringUtils.isNotEmpty(this.allMsg)) {
            llmParsedMessage.setAllMsg(this.allMsg);
        }

        if(StringUtils.isNotEmpty(this.allThink)) {
            llmParsedMessage.setAllThink(this.allThink);
        }

        // The collections follow the same rule: a null or empty list or map is skipped, and the
        // target keeps its previous citations, JSON values or search infos.
        if(citationInfos!=null && !citationInfos.isEmpty()) {
            llmParsedMessage.setCitationInfos(this.citationInfos);
        }

        if (jsonValue!=null && !jsonValue.isEmpty()){
            llmParsedMessage.setJsonValue(this.jsonValue);
        }

        if (searchInfos!=null && !searchInfos.isEmpty()) {
            llmParsedMessage.setSearchInfos(this.searchInfos);
        }

        // Token counts are copied whenever they are non-null, so an explicit 0L is passed on and
        // is not treated as missing.
        if (null != this.promptTokens) {
            llmParsedMessage.setPromptTokens(this.promptTokens);
        }

        if (null != this.completionTokens) {
            llmParsedMessage.setCompletionTokens(this.completionTokens);
        }

        if (null != this.totalTokens) {
            llmParsedMessage.setTotalTokens(this.totalTokens);
        }
    }

    /**
     * Package-private, like the fields below it up to searchInfos, so same-package code can bypass
     * the setters.
     */
    String msg;
    String think;
    String allMsg;
    String allThink;
    boolean end;
    boolean stream;
    int seqNo;
    List<KnowledgeCitationData> citationInfos;
    Map<String, String> jsonValue;
    List<LLMSearchInfo> searchInfos;
    private Long promptTokens;
    private Long completionTokens;
    private Long totalTokens;

    public String getMsg(){
        return this.msg;
    }

    public void setMsg(String msg){
        this.msg=msg;
    }

    public String getThink(){
        return this.think;
    }

    public void setThink(String think){
        this.think=think;
    }

    public String getAllMsg() {return  this.allMsg;}

    public void setAllMsg(String allMsg) {this.allMsg=allMsg;}

    public String getAllThink() {return this.allThink;}

    public void setAllThink(String allThink) {this.allThink=allThink;}

    public boolean isEnd(){
        return this.end;
    }

    public void setEnd(boolean end){
        this.end=end;
    }

    public boolean isStream(){
        return this.stream;
    }

    public void setStream(boolean stream){
        this.stream=stream;
    }

    public int getSeqNo(){
        return  this.seqNo;
    }

    public void setSeqNo(int seqNo){
        this.seqNo=seqNo;
    }

    public List<KnowledgeCitationData> getCitationInfos() {
        return citationInfos;
    }

    public void setCitationInfos(List<KnowledgeCitationData> citationInfos) {
        this.citationInfos = citationInfos;
    }

    public Map<String, String> getJsonValue() {
        return jsonValue;
    }

    public void setJsonValue(Map<String, String> jsonValue) {
        this.jsonValue = jsonValue;
    }

    public List<LLMSearchInfo> getSearchInfos() {
        return searchInfos;
    }

    public void setSearchInfos(List<LLMSearchInfo> searchInfos) {
        this.searchInfos = searchInfos;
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
