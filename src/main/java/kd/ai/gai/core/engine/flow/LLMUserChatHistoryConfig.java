/*
 * Holds an LLM step's chat-history settings: whether history is used, where its context comes
 * from, how many entries to fetch and the name of the parameter that stores the session id. The
 * context source arrives as a code string and is matched against the LLMContextSource codes.
 * Defaults: disabled, an empty name, node_history and 3 entries.
 */
package kd.ai.gai.core.engine.flow;

import java.math.BigDecimal;

import kd.ai.gai.core.enuz.process.LLMContextSource;

/*
 * LLM节点的用户聊天记录配置
 */
public class LLMUserChatHistoryConfig {
    public LLMUserChatHistoryConfig() {

    }
    /**
     * Field initializers run before this body, so an unmatched contextSource code leaves the
     * default node_history in place.
     */
    public LLMUserChatHistoryConfig(boolean openUserChatHistory, String contextSource, BigDecimal userChatHistoryCount, String sessionVariableName) {
        this.openUserChatHistory = openUserChatHistory;
        for (LLMContextSource item : LLMContextSource.values()) {
            if(item.getCode().equals(contextSource)){
                this.contextSource = item;
                break;
            }
        }
        this.setSessionVariableName(sessionVariableName);
        this.userChatHistoryCount = userChatHistoryCount;
    }
    // 是否启用用户聊天历史
    private boolean openUserChatHistory = false;

    // 用户会话 ID 存储到参数中的名称
    private String sessionVariableName = "";

    // 上下文来源
    private LLMContextSource contextSource = LLMContextSource.node_history;

    // 获取的历史数量
    private BigDecimal userChatHistoryCount = new BigDecimal(3);

    public boolean getOpenUserChatHistory() {
        return openUserChatHistory;
    }

    public void setOpenUserChatHistory(boolean openUserChatHistory) {
        this.openUserChatHistory = openUserChatHistory;
    }

    public LLMContextSource getContextSource() {
        return contextSource;
    }

    /**
     * An unmatched code leaves the current source unchanged instead of clearing it.
     */
    public void setContextSource(String code) {
        for (LLMContextSource item : LLMContextSource.values()) {
            if(item.getCode().equals(code)){
                this.contextSource = item;
            }
        }
    }

    public BigDecimal getUserChatHistoryCount() {
        return userChatHistoryCount;
    }

    public void setUserChatHistoryCount(BigDecimal userChatHistoryCount) {
        this.userChatHistoryCount = userChatHistoryCount;
    }

    public String getSessionVariableName() {
        return sessionVariableName;
    }

    public void setSessionVariableName(String sessionVariableName) {
        this.sessionVariableName = sessionVariableName;
    }
}
