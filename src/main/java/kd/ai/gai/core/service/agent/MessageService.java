/*
 * Writes and reads chat messages in gai_chat_message and ties them to runs. insertMessage resolves
 * the session record and the flow context from chatSessionId. It starts a run for a user message
 * or attaches any other message to the last user message's run, then saves the row. For a user
 * message it also creates the run and refreshes the session's last-message fields. saveJavaMessage
 * stores messages that the caller assembled, and the getters rebuild Message or ApiChatMessageDTO
 * objects from rows through toMessage. updateUserMessage2Cancelled marks the current round
 * cancelled and leaves a flag in the session's app cache.
 */
package kd.ai.gai.core.service.agent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.ai.gai.core.domain.dto.agent.ApiChatMessageDTO;
import kd.ai.gai.core.domain.dto.agent.Message;
import kd.ai.gai.core.domain.dto.agent.Run;
import kd.ai.gai.core.domain.vo.Skill;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.EngineCache;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.enuz.ChatMessageTypeEnum;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.ai.gai.core.enuz.agent.RunStepStatusEnum;
import kd.ai.gai.core.util.StrUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateFormatUtils;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 会话消息（gai_chat_message）的读写。
 * <ul>
 * <li>插入用户消息时开始新的一轮：生成运行（gai_run，执行中），用户消息的 msgstatus 随运行状态变化；</li>
 * <li>其他类型的消息归入会话当前这一轮（最后一条用户消息的运行），状态为执行成功；</li>
 * <li>消息带上所属会话（sessionid 为会话记录主键，chatsessionid 为会话标识）、技能、助手、
 * 对话链路标识（chattraceid）与链路标识（traceid），取自会话缓存的上下文。</li>
 * </ul>
 */
public class MessageService {

    private static final Log log = LogFactory.getLog(MessageService.class);

    /**
     * Every load that ends in toMessage selects these fields; createtime is used only by
     * getAssistantMessage.
     */
    static final String MESSAGE_FIELDS = "id,sessionid,chatsessionid,type,content_tag,thought_tag,config_tag,runid,runstepid,"
            + "assistantid,skillid,skilltype,skillsrc,msgstatus,chattraceid,traceid,enable,createtime";

    /**
     * RagPlanner 等在流式输出中检查的取消标记：键为前缀加运行主键，值为已取消状态。
     */
    public static final String MESSAGE_CANCELED_KEY = "messageCanceledKey_";

    /**
     * Maximum characters of the last user message kept on the session record before "..." is
     * appended.
     */
    private static final int LAST_MESSAGE_MAX_LENGTH = 45;

    private MessageService() {
    }

    /**
     * Overload that takes traceId from the session's flow context, or 0 when the session has no
     * context.
     */
    public static Message insertMessage(String chatSessionId, String content, String thought, String configTag,
                                        Skill skill, ChatMessageTypeEnum type, EnableEnum enable) {
        Context context = FlowCacheData.getContext(chatSessionId);
        long traceId = context != null ? context.getTraceId() : 0L;
        return insertMessage(chatSessionId, content, thought, configTag, skill, type, enable, traceId);
    }

    /**
     * 插入一条消息并返回它。type 为空按助手消息处理，enable 为空按启用处理。
     */
    public static Message insertMessage(String chatSessionId, String content, String thought, String configTag,
                                        Skill skill, ChatMessageTypeEnum type, EnableEnum enable, long traceId) {
        ChatMessageTypeEnum messageType = type == null ? ChatMessageTypeEnum.ASSISTANT : type;
        EnableEnum enableEnum = enable == null ? EnableEnum.YES : enable;
        Context context = FlowCacheData.getContext(chatSessionId);
        // The session record supplies sessionid and assistantid; without a record both are saved
        // as 0.
        DynamicObject sessionDo = loadSession(chatSessionId);
        // 会话的第一条用户消息建立会话记录（标题取该消息）
        if (sessionDo == null && messageType == ChatMessageTypeEnum.USER && context != null && context.getSlideenv() != null) {
            // A missing session is created only when the context has a slide environment; the
            // assistant id falls back to 0, and the record is reloaded so the message gets its id.
            ChatService.saveChatSession(chatSessionId, content,
                    context.getAssistant() == null ? 0L : context.getAssistant().getId(), enableEnum);
            sessionDo = loadSession(chatSessionId);
        }

        long messageId = ID.genLongId();
        Long runId;
        String status;
        // A user message opens a round with a fresh run id and starts in progress; every other
        // type joins the run of the session's latest user message (0 if there is none) and is
        // saved as completed at once.
        if (messageType == ChatMessageTypeEnum.USER) {
            runId = ID.genLongId();
            status = RunStepStatusEnum.IN_PROGRESS.getId();
        } else {
            Message lastUser = getLastUserMessage(chatSessionId, null);
            runId = lastUser == null || lastUser.getRunId() == null ? 0L : lastUser.getRunId();
            status = RunStepStatusEnum.COMPLETED.getId();
        }

        DynamicObject messageDo = BusinessDataServiceHelper.newDynamicObject(GaiFormIdEnum.GAI_CHAT_MESSAGE.getId());
        messageDo.set("id", messageId);
        messageDo.set("sessionid", sessionDo == null ? 0L : sessionDo.getLong("id"));
        messageDo.set("chatsessionid", chatSessionId);
        messageDo.set("type", messageType.getId());
        messageDo.set("content_tag", content);
        messageDo.set("thought_tag", thought);
        messageDo.set("config_tag", configTag);
        messageDo.set("runid", runId);
        // Messages inserted here never belong to a run step; saveJavaMessage is the path that can
        // set one.
        messageDo.set("runstepid", 0L);
        messageDo.set("assistantid", sessionDo == null ? 0L : sessionDo.getLong("assistantid"));
        setSkill(messageDo, skill);
        messageDo.set("msgstatus", status);
        // chattraceid comes from the context, or else from the current request's trace id; traceid
        // is the value passed in, which may differ from the context's.
        messageDo.set("chattraceid", chatTraceId(context));
        messageDo.set("traceid", traceId);
        messageDo.set("enable", enableEnum.getKeyStr());
        messageDo.set("createtime", KDDateUtils.now());
        // The message is saved before RunService.createRun receives its id.
        SaveServiceHelper.save(new DynamicObject[]{messageDo});

        if (messageType == ChatMessageTypeEnum.USER) {
            RunService.createRun(runId, chatSessionId, messageId);
            // The session entry is refreshed only for enabled user messages, so hidden user
            // messages leave the last message and time unchanged.
            if (sessionDo != null && enableEnum == EnableEnum.YES) {
                touchSession(sessionDo, content);
            }
        }
        return toMessage(messageDo);
    }

    /**
     * 保存由调用方组装好的消息（如智能体的助手回复）：消息主键已存在时更新内容、思考、配置与启用状态，否则按该主键插入。
     */
    public static Message saveJavaMessage(String chatSessionId, Message message) {
        if (message == null) {
            return null;
        }
        // A null message id skips the lookup and inserts under a new id; a given id with no row is
        // inserted under that same id.
        DynamicObject messageDo = message.getMessageId() == null ? null
                : BusinessDataServiceHelper.loadSingle(GaiFormIdEnum.GAI_CHAT_MESSAGE.getId(), MESSAGE_FIELDS,
                new QFilter("id", "=", message.getMessageId()).toArray());
        // Run, step, skill, assistant, trace and createtime are written only when inserting; an
        // update keeps the stored values.
        if (messageDo == null) {
            Context context = FlowCacheData.getContext(chatSessionId);
            DynamicObject sessionDo = loadSession(chatSessionId);
            messageDo = BusinessDataServiceHelper.newDynamicObject(GaiFormIdEnum.GAI_CHAT_MESSAGE.getId());
            long messageId = message.getMessageId() == null ? ID.genLongId() : message.getMessageId();
            messageDo.set("id", messageId);
            messageDo.set("sessionid", sessionDo == null ? 0L : sessionDo.getLong("id"));
            messageDo.set("chatsessionid", chatSessionId);
            messageDo.set("type", message.getType() == null ? ChatMessageTypeEnum.ASSISTANT.getId() : message.getType());
            messageDo.set("runid", message.getRunId() == null ? 0L : message.getRunId());
            messageDo.set("runstepid", message.getRunStepId() == null ? 0L : message.getRunStepId());
            // The message's own assistant id wins, then the session's, then 0.
            messageDo.set("assistantid", message.getAssistantId() != null ? message.getAssistantId()
                    : (sessionDo == null ? 0L : sessionDo.getLong("assistantid")));
            messageDo.set("skillid", message.getSkillId() == null ? 0L : message.getSkillId());
            messageDo.set("skilltype", message.getSkillType());
            messageDo.set("skillsrc", message.getSkillSrc());
            messageDo.set("chattraceid", StringUtils.isNotEmpty(message.getChatTraceId()) ? message.getChatTraceId() : chatTraceId(context));
            messageDo.set("traceid", message.getTraceId() != null ? message.getTraceId() : (context != null ? context.getTraceId() : 0L));
            messageDo.set("createtime", KDDateUtils.now());
        }
        // These fields are overwritten on both insert and update, so a null content or thought
        // clears the stored one; an empty status or enable defaults to completed and enabled.
        messageDo.set("content_tag", message.getContentTag());
        messageDo.set("thought_tag", message.getThought());
        messageDo.set("config_tag", message.getConfigTag());
        messageDo.set("msgstatus", StringUtils.defaultIfEmpty(message.getMsgStatus(), RunStepStatusEnum.COMPLETED.getId()));
        messageDo.set("enable", StringUtils.defaultIfEmpty(message.getEnable(), EnableEnum.YES.getKeyStr()));
        SaveServiceHelper.save(new DynamicObject[]{messageDo});
        return toMessage(messageDo);
    }

    /**
     * 会话中最后一条用户消息；runId 不为空时取该运行的用户消息。没有时返回 null。
     */
    public static Message getLastUserMessage(String chatSessionId, Long runId) {
        // Sorted by id descending and limited to one row, so the message with the highest id is
        // taken.
        QFilter filter = new QFilter("chatsessionid", "=", chatSessionId)
                .and("type", "=", ChatMessageTypeEnum.USER.getId());
        if (runId != null) {
            filter.and("runid", "=", runId);
        }
        DynamicObject[] messages = BusinessDataServiceHelper.load(GaiFormIdEnum.GAI_CHAT_MESSAGE.getId(), MESSAGE_FIELDS,
                filter.toArray(), "id desc", 1);
        return messages == null || messages.length == 0 ? null : toMessage(messages[0]);
    }

    /**
     * 按对话链路标识取指定类型的最后一条消息；没有时返回 null。
     */
    public static Message getAgentMessage(String chatTraceId, ChatMessageTypeEnum type) {
        if (StringUtils.isEmpty(chatTraceId) || type == null) {
            return null;
        }
        DynamicObject[] messages = BusinessDataServiceHelper.load(GaiFormIdEnum.GAI_CHAT_MESSAGE.getId(), MESSAGE_FIELDS,
                new QFilter("chattraceid", "=", chatTraceId).and("type", "=", type.getId()).toArray(), "id desc", 1);
        return messages == null || messages.length == 0 ? null : toMessage(messages[0]);
    }

    /**
     * 流程在一次对话中产生的回答：按时间顺序取该对话链路下所列类型的全部启用消息，内容以换行连接，
     * 思考取最后一条有思考内容的消息，其余字段取最后一条消息。没有时返回 null。
     */
    public static Message getProcessAnswerMessage(String chatTraceId, ChatMessageTypeEnum[] types) {
        if (StringUtils.isEmpty(chatTraceId) || types == null || types.length == 0) {
            return null;
        }
        // Types are matched by their ids with an "in" filter, and only enabled messages count.
        List<Long> typeIds = Arrays.stream(types).map(ChatMessageTypeEnum::getId).collect(Collectors.toList());
        DynamicObject[] messages = BusinessDataServiceHelper.load(GaiFormIdEnum.GAI_CHAT_MESSAGE.getId(), MESSAGE_FIELDS,
                new QFilter("chattraceid", "=", chatTraceId).and("type", "in", typeIds)
                        .and("enable", "=", EnableEnum.YES.getKeyStr()).toArray(), "id asc");
        if (messages == null || messages.length == 0) {
            return null;
        }
        List<String> contents = new ArrayList<>(messages.length);
        String thought = null;
        // Example: contents "A", "" and "B" with thoughts "t1", null and null give content "A\nB"
        // and thought "t1"; empty contents are skipped, so no blank lines are added.
        for (DynamicObject messageDo : messages) {
            String content = messageDo.getString("content_tag");
            if (StringUtils.isNotEmpty(content)) {
                contents.add(content);
            }
            if (StringUtils.isNotEmpty(messageDo.getString("thought_tag"))) {
                thought = messageDo.getString("thought_tag");
            }
        }
        // The result keeps the id, status, run and type of the newest message, with content and
        // thought replaced.
        Message answer = toMessage(messages[messages.length - 1]);
        answer.setContentTag(String.join("\n", contents));
        answer.setThought(thought);
        return answer;
    }

    /**
     * 运行的助手回复（最后一条启用的助手消息），供回调服务使用；没有时返回 null。
     */
    public static ApiChatMessageDTO getAssistantMessage(Long runId) {
        if (runId == null) {
            return null;
        }
        // Only enabled assistant messages of the run count; when there are several, the one with
        // the highest id is returned.
        DynamicObject[] messages = BusinessDataServiceHelper.load(GaiFormIdEnum.GAI_CHAT_MESSAGE.getId(), MESSAGE_FIELDS,
                new QFilter("runid", "=", runId).and("type", "=", ChatMessageTypeEnum.ASSISTANT.getId())
                        .and("enable", "=", EnableEnum.YES.getKeyStr()).toArray(), "id desc", 1);
        if (messages == null || messages.length == 0) {
            return null;
        }
        DynamicObject messageDo = messages[0];
        ApiChatMessageDTO dto = new ApiChatMessageDTO();
        dto.setChatSessionId(messageDo.getString("chatsessionid"));
        dto.setChatTraceId(messageDo.getString("chattraceid"));
        dto.setRunId(StrUtils.longAsString(messageDo.getLong("runid")));
        // The primary key may be a Number or text; toLong handles both before it is rendered as a
        // string.
        dto.setMessageId(StrUtils.longAsString(toLong(messageDo.getPkValue())));
        dto.setMessage(messageDo.getString("content_tag"));
        dto.setThought(messageDo.getString("thought_tag"));
        Date createTime = messageDo.getDate("createtime");
        if (createTime != null) {
            // createtime is formatted with the platform's date-time format; when there is no time,
            // the field stays unset.
            dto.setCreateTime(KDDateFormatUtils.getDateTimeFormat().format(createTime));
        }
        return dto;
    }

    /**
     * 用户消息是否已被取消；消息不存在时为 false。
     */
    public static boolean userMessageCancelled(Long messageId) {
        if (messageId == null) {
            return false;
        }
        DynamicObject messageDo = BusinessDataServiceHelper.loadSingle(GaiFormIdEnum.GAI_CHAT_MESSAGE.getId(), "id,msgstatus",
                new QFilter("id", "=", messageId).toArray());
        // The status is compared ignoring case with the cancelled id.
        return messageDo != null && RunStepStatusEnum.CANCELLED.getId().equalsIgnoreCase(messageDo.getString("msgstatus"));
    }

    /**
     * 用户中止当前这一轮：会话最后一条用户消息及其运行在未结束时改为已取消，并在会话缓存中记下取消标记。
     */
    public static void updateUserMessage2Cancelled(String chatSessionId) {
        Message lastUser = getLastUserMessage(chatSessionId, null);
        if (lastUser == null) {
            return;
        }
        // A round whose status isEndStatus treats as ended is left untouched, and no flag is
        // written.
        if (RunStepStatusEnum.isEndStatus(lastUser.getMsgStatus())) {
            return;
        }
        Long runId = lastUser.getRunId();
        Run run = RunService.getRunById(runId);
        // With a run record, only the run is set to cancelled here; without one, the user message
        // row itself is marked cancelled.
        if (run != null) {
            run.setRunStatus(RunStepStatusEnum.CANCELLED.getId());
            RunService.saveRun(run);
        } else {
            DynamicObject messageDo = BusinessDataServiceHelper.loadSingle(GaiFormIdEnum.GAI_CHAT_MESSAGE.getId(), "id,msgstatus",
                    new QFilter("id", "=", lastUser.getMessageId()).toArray());
            if (messageDo != null) {
                messageDo.set("msgstatus", RunStepStatusEnum.CANCELLED.getId());
                SaveServiceHelper.update(messageDo);
            }
        }
        if (runId != null) {
            // The flag is keyed by run id in the session's app cache, e.g.
            // "messageCanceledKey_123" for run 123; a null run id writes no flag.
            EngineCache.getAppCache(chatSessionId).put(MESSAGE_CANCELED_KEY + runId, RunStepStatusEnum.CANCELLED.getId());
        }
        log.info("user message {} of run {} cancelled", lastUser.getMessageId(), runId);
    }

    static Message toMessage(DynamicObject messageDo) {
        Message message = new Message();
        message.setMessageId(toLong(messageDo.getPkValue()));
        message.setSessionId(messageDo.getLong("sessionid"));
        message.setChatSessionId(messageDo.getString("chatsessionid"));
        message.setType(messageDo.getLong("type"));
        message.setContentTag(messageDo.getString("content_tag"));
        message.setThought(messageDo.getString("thought_tag"));
        message.setConfigTag(messageDo.getString("config_tag"));
        message.setRunId(messageDo.getLong("runid"));
        message.setRunStepId(messageDo.getLong("runstepid"));
        message.setAssistantId(messageDo.getLong("assistantid"));
        message.setSkillId(messageDo.getLong("skillid"));
        message.setSkillType(messageDo.getString("skilltype"));
        message.setSkillSrc(messageDo.getString("skillsrc"));
        message.setMsgStatus(messageDo.getString("msgstatus"));
        message.setChatTraceId(messageDo.getString("chattraceid"));
        message.setTraceId(messageDo.getLong("traceid"));
        message.setEnable(messageDo.getString("enable"));
        return message;
    }

    private static void setSkill(DynamicObject messageDo, Skill skill) {
        long skillId = 0L;
        // A skill id that StrUtils.isLong rejects is saved as 0; type and source are stored by
        // enum name, or null when missing.
        if (skill != null && StrUtils.isLong(skill.getId())) {
            skillId = Long.parseLong(skill.getId());
        }
        messageDo.set("skillid", skillId);
        messageDo.set("skilltype", skill == null || skill.getType() == null ? null : skill.getType().name());
        messageDo.set("skillsrc", skill == null || skill.getSkillSrc() == null ? null : skill.getSkillSrc().name());
    }

    private static DynamicObject loadSession(String chatSessionId) {
        // An empty session id yields null without a query, and messages are then saved with
        // sessionid and assistantid 0.
        if (StringUtils.isEmpty(chatSessionId)) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(GaiFormIdEnum.GAI_CHAT_SESSION.getId(),
                "id,assistantid,lastusermessage,lastmessagetime",
                new QFilter("chatsessionid", "=", chatSessionId).toArray());
    }

    /**
     * 会话列表按最后消息时间排序并展示最后一条用户消息（去掉标签，超过 45 个字符截断加 "..."）。
     */
    private static void touchSession(DynamicObject sessionDo, String content) {
        // Tags are stripped before measuring; e.g. 60 characters of plain text become the first 45
        // characters plus "...", 48 in all.
        String lastMessage = AnnotationService.clearTags(content);
        if (StringUtils.length(lastMessage) > LAST_MESSAGE_MAX_LENGTH) {
            lastMessage = StringUtils.substring(lastMessage, 0, LAST_MESSAGE_MAX_LENGTH) + "...";
        }
        sessionDo.set("lastusermessage", lastMessage);
        sessionDo.set("lastmessagetime", KDDateUtils.now());
        SaveServiceHelper.update(sessionDo);
    }

    private static String chatTraceId(Context context) {
        if (context != null && StringUtils.isNotEmpty(context.getChatTraceId())) {
            return context.getChatTraceId();
        }
        RequestContext rc = RequestContext.get();
        // Falls back to the request's trace id; with no request context the value is null.
        return rc == null ? null : rc.getTraceId();
    }

    private static Long toLong(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        // Any other type is parsed from its text, so a non-numeric value throws
        // NumberFormatException.
        return Long.parseLong(String.valueOf(value));
    }
}
