/*
 * Plain holder for the texts of one exchange by role: the user question, the system role and the
 * assistant reply, plus a tool result and its call id.
 */
package kd.ai.gai.core.domain.llm.base;

public class LlmRoleContent {

    /**
     * Leaves every field null.
     */
    public LlmRoleContent() {
    }

    /**
     * Fills only the three role texts; toolContent and toolCallId stay null until their setters
     * run.
     */
    public LlmRoleContent(String userContent, String systemContent, String assistantContent) {
        this.userContent = userContent;
        this.systemContent = systemContent;
        this.assistantContent = assistantContent;
    }

    /**
     * The tool result and tool call id are set only through these setters, never through a
     * constructor.
     */
    public String getToolContent() {
        return toolContent;
    }

    public void setToolContent(String toolContent) {
        this.toolContent = toolContent;
    }

    public String getToolCallId() {
        return toolCallId;
    }

    public void setToolCallId(String toolCallId) {
        this.toolCallId = toolCallId;
    }

    public String getUserContent() {
        return userContent;
    }

    public void setUserContent(String userContent) {
        this.userContent = userContent;
    }

    public String getSystemContent() {
        return systemContent;
    }

    public void setSystemContent(String systemContent) {
        this.systemContent = systemContent;
    }

    public String getAssistantContent() {
        return assistantContent;
    }

    public void setAssistantContent(String assistantContent) {
        this.assistantContent = assistantContent;
    }

    /**
     * 用户提问内容
     **/
    private String userContent;
    /**
     * 角色内容
     **/
    private String systemContent;
    /**
     * 回复内容
     **/
    private String assistantContent;
    /**
     * 工具调用结果
     **/
    private String toolContent;
    /**
     * 工具id
     **/
    private String toolCallId;
}
