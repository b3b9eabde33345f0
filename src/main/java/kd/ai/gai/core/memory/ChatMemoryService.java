/*
 * Builds the conversation history handed to the model from stored chat messages.
 * getChatSessionHistory resolves the session through ChatService, loads the newest user and
 * assistant rows of that session, and puts them back in time order. It then pairs each question
 * with the reply after it and keeps the last rememberCount pairs. The class holds no state, so
 * every call reads the store afresh.
 */
package kd.ai.gai.core.memory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.ai.gai.core.domain.dto.agent.ChatSessionDTO;
import kd.ai.gai.core.domain.llm.base.UserHistoryMessage;
import kd.ai.gai.core.enuz.ChatMessageTypeEnum;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.ai.gai.core.enuz.agent.RunStepStatusEnum;
import kd.ai.gai.core.service.agent.ChatService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.service.KDDateFormatUtils;

/**
 * 会话记忆：从会话消息记录中取最近几轮完整的问答，作为大模型的对话历史。
 */
public class ChatMemoryService {

    private static final Log log = LogFactory.getLog(ChatMemoryService.class);

    /**
     * content_tag holds the text of both sides and createtime the time shown for a turn; type and
     * msgstatus drive the pairing below.
     */
    private static final String MESSAGE_FIELDS = "id,sessionid,type,content_tag,msgstatus,createtime";

    private ChatMemoryService() {
    }

    /**
     * Returns up to rememberCount complete turns of the chat session, oldest first. A turn is a
     * user message followed by an assistant message; each entry carries both sides and the time of
     * the user message ("yyyy-MM-dd HH:mm:ss"). Cancelled user messages, user messages still waiting
     * for an answer (such as the current input) and assistant messages with no question before
     * them are left out. Disabled memory, a count below 1 or an unknown session give an empty list.
     */
    public static List<UserHistoryMessage> getChatSessionHistory(String chatSessionId, boolean enableChatMsg, int rememberCount) {
        // Checked before any lookup, so disabled memory costs no query.
        if (!enableChatMsg || rememberCount <= 0) {
            return new ArrayList<>(0);
        }
        ChatSessionDTO chatSession = ChatService.getChatSession(chatSessionId);
        if (chatSession == null || chatSession.getSessionId() == null) {
            return new ArrayList<>(0);
        }
        // The session record keeps its key as a string; a non-numeric value makes parseLong throw
        // NumberFormatException.
        long sessionId = Long.parseLong(chatSession.getSessionId());
        QFilter filter = new QFilter("enable", "=", EnableEnum.YES.getKeyStr())
                .and("sessionid", "=", sessionId)
                .and("type", "in", Arrays.asList(ChatMessageTypeEnum.USER.getId(), ChatMessageTypeEnum.ASSISTANT.getId()));
        // Enough rows for the turns wanted, with room for unanswered or cancelled questions.
        int top = rememberCount * 4 + 2;
        // Sorting by id descending with a limit keeps only the newest rows; with rememberCount 3
        // at most 14 rows are read.
        DynamicObject[] messages = BusinessDataServiceHelper.load(GaiFormIdEnum.GAI_CHAT_MESSAGE.getId(),
                MESSAGE_FIELDS, filter.toArray(), "id desc", top);
        if (messages == null || messages.length == 0) {
            return new ArrayList<>(0);
        }
        // Reversed so the loop walks the rows oldest first, which the question-then-answer pairing
        // needs.
        List<DynamicObject> ordered = new ArrayList<>(Arrays.asList(messages));
        Collections.reverse(ordered);

        List<UserHistoryMessage> turns = new ArrayList<>(rememberCount);
        // The latest question still waiting for its answer; a newer user message replaces it, so
        // of two questions in a row only the second can be paired.
        DynamicObject pendingUser = null;
        for (DynamicObject message : ordered) {
            long type = message.getLong("type");
            if (type == ChatMessageTypeEnum.USER.getId()) {
                String status = message.getString("msgstatus");
                // A cancelled question clears the pending one, so the reply after it is dropped
                // too. Example: U1, A1, U2 (cancelled), A2, U3 yields only the turn U1/A1, and U3
                // stays pending and is never returned.
                pendingUser = RunStepStatusEnum.CANCELLED.getId().equals(status) ? null : message;
            } else if (pendingUser != null) {
                turns.add(new UserHistoryMessage(pendingUser.getString("content_tag"),
                        message.getString("content_tag"), formatTime(pendingUser.getDate("createtime"))));
                pendingUser = null;
            }
        }
        // Keeps the newest turns: with 5 turns and rememberCount 3, subList(2, 5) keeps the third
        // to fifth.
        if (turns.size() > rememberCount) {
            turns = new ArrayList<>(turns.subList(turns.size() - rememberCount, turns.size()));
        }
        log.info("chat session {} history turns: {}", chatSessionId, turns.size());
        return turns;
    }

    /**
     * A missing create time gives a null time in the turn rather than an exception.
     */
    private static String formatTime(Date date) {
        return date == null ? null : KDDateFormatUtils.getDateTimeFormat().format(date);
    }
}
