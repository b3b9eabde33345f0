/*
 * Holds the settings of a question-rewrite node: the history-rewrite and noun-completion flags,
 * noun repository ids, the model, the model parameters as a string, and how much history to keep
 * and from where. The context source goes in as a code string but comes out as an LLMContextSource
 * constant.
 */
package kd.ai.gai.core.engine.flow;

import java.math.BigDecimal;
import java.util.List;

import kd.ai.gai.core.enuz.process.LLMContextSource;

public class QuestionRewriteAction extends Action{
    /**
     * 是否历史重写
     */
    private boolean isHistoryRewrite;
    /**
     * 是否指代补全
     */
    private boolean isNounRewrite;
    /**
     * 分词库
     */
    private List<String> nounRepoIds;
    /**
     * 重写模型
     */
    private String llm;
    /**
     * 历史消息最大保留
     */
    private BigDecimal rememberCount = new BigDecimal(3);
    
    /**
     * 上下文来源
     */
    private LLMContextSource contextSource;
    
    /**
     * 会话变量名称
     */
    private String sessionVariableName = "";
    
    /**
     * 模型参数
     */
    private  String modelParams;

    public boolean isHistoryRewrite(){
        return isHistoryRewrite;
    }
    
    public void setHistoryRewrite(boolean historyRewrite){
        isHistoryRewrite = historyRewrite;
    }
    
    public boolean isNounRewrite(){
        return isNounRewrite;
    }
    
    public void setNounRewrite(boolean nounRewrite){
        isNounRewrite = nounRewrite;
    }
    
    public List<String> getNounRepoIds(){
        return nounRepoIds;
    }
    
    public void setNounRepoIds(List<String> nounRepoIds){
        this.nounRepoIds = nounRepoIds;
    }
    
    public String getLlm(){
        return llm;
    }
    
    public void setLlm(String llm){
        this.llm = llm;
    }
    
    /**
     * Defaults to BigDecimal 3 when the node never sets it.
     */
    public BigDecimal getRememberCount(){
        return rememberCount;
    }
    
    public void setRememberCount(BigDecimal rememberCount){
        this.rememberCount = rememberCount;
    }
    
    public LLMContextSource getContextSource(){
        return contextSource;
    }
    
    /**
     * Scans LLMContextSource values in order and keeps the first one whose code equals the
     * argument. A code that matches none leaves the field as it was, so it stays null if it was
     * never matched.
     */
    public void setContextSource(String code){
        for(LLMContextSource item:LLMContextSource.values()){
            if(item.getCode().equals(code)){
                this.contextSource = item;
                break;
            }
        }
    }
    
    /**
     * Defaults to the empty string rather than null.
     */
    public String getSessionVariableName(){
        return sessionVariableName;
    }
    
    public void setSessionVariableName(String sessionVariableName){
        this.sessionVariableName = sessionVariableName;
    }
    
    public String getModelParams(){
        return modelParams;
    }
    
    public void setModelParams(String modelParams){
        this.modelParams = modelParams;
    }

}
