/*
 * Serializable settings for generating an answer from retrieved knowledge: the model, user and
 * system prompts, a variable map, the user input and chat-history options. Two constructors set
 * the common fields. The nine-argument one delegates to the seven-argument one, then resolves the
 * context-source code and sets the session variable. Fields without a constructor argument keep
 * their initializer defaults.
 */
package kd.ai.gai.core.engine.flow;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Map;

import kd.ai.gai.core.enuz.process.LLMContextSource;

public class RepoReplyConfig implements Serializable{
    private static final long serialVersionUID = -6617920445948050166L;
    /**
     * 语言模型
     */
    private      String                   llm;
    /** 用户提示词*/
    private      String                   userPrompt;
    /** 系统提示词*/
    private      String                   sysPrompt;

    /**
     * Has no default and no constructor sets it, so it is null until setVarMap.
     */
    private Map<String, String> varMap;

    public RepoReplyConfig() {
    }

    /**
     * Field initializers run before this body, even the ones declared below it, so the values
     * passed here overwrite the defaults (reference true, showMessage true, enableChatMsg false,
     * rememberCount 1). userInput, varMap and contextSource stay null, and sessionVariableName
     * stays "".
     */
    public RepoReplyConfig(String llm, String userPrompt, String sysPrompt, boolean showMessage, boolean reference, boolean enableChatMsg, BigDecimal rememberCount) {
        this.llm = llm;
        this.userPrompt = userPrompt;
        this.sysPrompt = sysPrompt;
        this.showMessage = showMessage;
        this.reference = reference;
        this.enableChatMsg = enableChatMsg;
        this.rememberCount = rememberCount;
    }

    public RepoReplyConfig(String llm, String userPrompt, String sysPrompt, boolean showMessage, boolean reference
            , boolean enableChatMsg, BigDecimal rememberCount,String contextSource, String sessionVariable ) {
        // The this call must come first. contextSource is then resolved from the code, and an
        // unmatched code leaves it null. A null sessionVariable replaces the "" default.
        this(llm, userPrompt, sysPrompt, showMessage, reference, enableChatMsg, rememberCount);
        this.setContextSource(contextSource);
        this.setSessionVariableName(sessionVariable);
    }

    /** 是否使用检索知识 */
    private boolean              reference            = true;
    /** 显示用户消息*/
    private boolean              showMessage         = true;
    /** 启用历史上下文	*/
    private                 boolean              enableChatMsg = false;
    /** 历史消息保留条数*/
    private                 BigDecimal           rememberCount = new BigDecimal(1);

    
    /**
     * 用户输入
     */
    private String userInput;

    /**
     * 上下文来源
     */
    private LLMContextSource   contextSource;

    /**
     * 会话变量名称
     */
    private String sessionVariableName = "";

    public String getUserInput(){
        return userInput;
    }

    public void setUserInput(String userInput){
        this.userInput = userInput;
    }

    public String getLlm(){
        return llm;
    }

    public void setLlm(String llm){
        this.llm = llm;
    }

    public String getUserPrompt(){
        return userPrompt;
    }

    public void setUserPrompt(String userPrompt){
        this.userPrompt = userPrompt;
    }

    public boolean isReference(){
        return reference;
    }

    public void setReference(boolean reference){
        this.reference = reference;
    }

    public boolean isShowMessage(){
        return showMessage;
    }

    public void setShowMessage(boolean showMessage){
        this.showMessage = showMessage;
    }

    public Map<String, String> getVarMap(){
        return varMap;
    }

    public void setVarMap(Map<String, String> varMap){
        this.varMap = varMap;
    }

    public String getSysPrompt(){
        return sysPrompt;
    }

    public void setSysPrompt(String sysPrompt){
        this.sysPrompt = sysPrompt;
    }

    public boolean isEnableChatMsg(){
        return enableChatMsg;
    }

    public void setEnableChatMsg(boolean enableChatMsg){
        this.enableChatMsg = enableChatMsg;
    }

    /**
     * Defaults to BigDecimal 1, unlike QuestionRewriteAction, which defaults to 3.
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
     * Keeps the first LLMContextSource whose code equals the argument. With no match the field is
     * left unchanged.
     */
    public void setContextSource(String code){
        for(LLMContextSource item:LLMContextSource.values()){
            if(item.getCode().equals(code)){
                this.contextSource = item;
                break;
            }
        }
    }

    public String getSessionVariableName(){
        return sessionVariableName;
    }

    public void setSessionVariableName(String sessionVariableName){
        this.sessionVariableName = sessionVariableName;
    }
}
