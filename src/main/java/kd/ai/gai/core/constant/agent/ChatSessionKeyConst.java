/*
 * All-lowercase key strings for chat-session data. Note that CHAT_SESSION_ID and ASSISTANT_ID here
 * differ by case from the camelCase values of the same names in AgentConstants.
 */
package kd.ai.gai.core.constant.agent;

public class ChatSessionKeyConst {

    public static final String CREATOR = "creator";

    public static final String ASSISTANT_ID = "assistantid";

    public static final String CHAT_SESSION_ID = "chatsessionid";

    public static final String LAST_MESSAGE_TIME = "lastmessagetime";

    public static final String LAST_USER_MESSAGE = "lastusermessage";

    public static final String CLIENT_TYPE = "clienttype";

    public static final String OP_USER_NAME = "opusername";

    public static final String TAG = "tag";

    // 启用报告编辑-关闭后报告渲染不支持编辑
    public static final String ENABLE_REPORT_EDIT = "enablereportedit";

}
