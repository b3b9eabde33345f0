/*
 * Loads the chat Context saved with a chat session record: one static method queries the record by
 * chatsessionid, reads its context field and parses it with fastjson. Every failure ends in null,
 * so callers cannot tell a missing record from a bad one; query and parse errors are logged.
 */
package kd.ai.gai.core.engine;

import com.alibaba.fastjson.JSON;

import kd.ai.gai.core.constant.agent.AgentConstants;
import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * Rebuilds a chat Context from the chat-session store when the shared cache no longer holds it
 * (expired, or a node that never saw the session). ChatService.saveChatSession and
 * updateChatSession keep the Context as JSON in the session record's context_tag field.
 */
public class ChatSessionService {

    private static final Log log = LogFactory.getLog(ChatSessionService.class);

    private ChatSessionService() {
    }

    /**
     * The Context saved with the chat session record, or null when there is no record, no saved
     * context or the saved text cannot be read. Values the Context keeps without setters (the
     * current flow and task) are not part of the saved form and come back empty.
     */
    public static Context getChatContext(String chatSessionId) {
        if (StringUtils.isEmpty(chatSessionId)) {
            return null;
        }
        DynamicObject sessionDo;
        try {
            // Selects only the id and context fields, comma-joined, for the single record whose
            // chatsessionid equals the argument.
            sessionDo = QueryServiceHelper.queryOne(GaiFormIdEnum.GAI_CHAT_SESSION.getId(),
                    String.join(",", "chatsessionid", AgentConstants.CONTEXT_TAG),
                    new QFilter[]{new QFilter("chatsessionid", "=", chatSessionId)});
        } catch (Exception e) {
            log.error("load chat session {} failed", chatSessionId, e);
            return null;
        }
        if (sessionDo == null) {
            log.info("chat session {} not found", chatSessionId);
            return null;
        }
        String contextJson = sessionDo.getString(AgentConstants.CONTEXT_TAG);
        // isBlank, unlike the isEmpty check on the id, also treats whitespace-only text as nothing
        // saved.
        if (StringUtils.isBlank(contextJson)) {
            return null;
        }
        try {
            Context context = JSON.parseObject(contextJson, Context.class);
            // Fills in the requested id when the saved JSON lacks one, so the returned context
            // still names its session; a non-empty saved id is kept even if it differs.
            if (context != null && StringUtils.isEmpty(context.getChatSessionId())) {
                context.setChatSessionId(chatSessionId);
            }
            return context;
        } catch (Exception e) {
            log.error("chat session {} holds an unreadable context", chatSessionId, e);
            return null;
        }
    }
}
