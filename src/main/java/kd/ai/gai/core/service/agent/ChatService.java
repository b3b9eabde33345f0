/*
 * Creates, reads and updates chat session and chat message records through the platform's
 * business-data helpers, and pushes chat content to the client through PushMsgService. Sessions
 * are saved with cut-down titles and the cached flow Context serialized into them, then read back
 * as ChatSessionDTO by chat session id, primary key or paged cursor. Message history is loaded
 * newest first, converted by transChatMessageDTOList and then filled in stages with feedback, run
 * status and trace, run-step lists and skill details before being returned oldest first. The push
 * methods send assistant text in chunks, keep each message's skill in the session's app cache
 * while it streams, and end with stream-done and waiting-done signals plus an optional
 * microservice callback. startJavaAgentChat turns a user message into an AgentMessage, caches
 * agent info for the session and hands control to HandlerFactory.
 */
package kd.ai.gai.core.service.agent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.ai.gai.core.api.mservice.query.MsRequiredParams;
import kd.ai.gai.core.constant.agent.AgentConstants;
import kd.ai.gai.core.domain.dto.CallBackInfo;
import kd.ai.gai.core.domain.dto.agent.Agent;
import kd.ai.gai.core.domain.dto.agent.ApiChatMessageDTO;
import kd.ai.gai.core.domain.dto.agent.ChatMessageDTO;
import kd.ai.gai.core.domain.dto.agent.ChatSessionDTO;
import kd.ai.gai.core.domain.dto.agent.ChatSessionPageQuery;
import kd.ai.gai.core.domain.dto.agent.ChatUser;
import kd.ai.gai.core.domain.dto.agent.Feedback;
import kd.ai.gai.core.domain.dto.agent.GaiMsgConfig;
import kd.ai.gai.core.domain.dto.agent.Message;
import kd.ai.gai.core.domain.dto.agent.PageQuery;
import kd.ai.gai.core.domain.dto.agent.PageResult;
import kd.ai.gai.core.domain.dto.agent.Run;
import kd.ai.gai.core.domain.dto.agent.RunStep;
import kd.ai.gai.core.domain.dto.agent.RunStepMessage;
import kd.ai.gai.core.domain.dto.agent.annotations.BaseAnnotation;
import kd.ai.gai.core.domain.op.UserFeedbackEventParams;
import kd.ai.gai.core.domain.vo.Skill;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.EngineCache;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.agent.AgentMessage;
import kd.ai.gai.core.enuz.ChatMessageTypeEnum;
import kd.ai.gai.core.enuz.ResultActionType;
import kd.ai.gai.core.enuz.agent.CtrlStrategyEnum;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.ai.gai.core.enuz.agent.RoleModeEnum;
import kd.ai.gai.core.enuz.agent.RunStepStatusEnum;
import kd.ai.gai.core.enuz.agent.RunStepTypeEnum;
import kd.ai.gai.core.enuz.op.UserFeedbackTypeEnum;
import kd.ai.gai.core.rag.split.TextSplitter;
import kd.ai.gai.core.service.AssistantService;
import kd.ai.gai.core.service.PushMsgService;
import kd.ai.gai.core.service.op.IClientTypeService;
import kd.ai.gai.core.service.op.IUserFeedbackService;
import kd.ai.gai.core.trace.entity.StepLog;
import kd.ai.gai.core.trace.util.ThreadUtils;
import kd.ai.gai.core.trace.util.TraceUtil;
import kd.ai.gai.core.util.StrUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateFormatUtils;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.RandomUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * All members are static, so callers use the class without an instance; per-request data comes
 * from RequestContext and from the Context held in FlowCacheData for each chat session id.
 */
public class ChatService {

    private static final Log log = LogFactory.getLog(ChatService.class);

    /**
     * Created once and shared by every call; saveChatSession uses it to map the context's slide
     * environment to a client type id.
     */
    private static final IClientTypeService clientTypeService = IClientTypeService.create();

    /**
     * Inserts one new session record and returns it as a DTO, or null when the save returns
     * nothing. When no Context is cached for the chat session id, client type, operator name,
     * creator and context_tag stay unset on the record.
     */
    public static ChatSessionDTO saveChatSession(String chatSessionId, String title, long assistantId, EnableEnum enableEnum) {
        Context context = FlowCacheData.getContext(chatSessionId);

        // Tags are removed before any length check, so both limits below count only the remaining
        // text.
        title = AnnotationService.clearTags(title);
        // The preview starts as a copy of the cleaned title before the title is cut, so the two
        // limits are applied separately to the same text.
        String lastMessage = title;
        // The title is cut to TITLE_MAX_LENGTH characters with nothing appended.
        if (StringUtils.length(title) > AgentConstants.TITLE_MAX_LENGTH) {
            title = StringUtils.substring(title, 0, AgentConstants.TITLE_MAX_LENGTH);
        }
        // Unlike the title, the preview gets "..." appended, so a text one character over a limit
        // L ends up as L characters plus three dots, L + 3 in total.
        if (StringUtils.length(lastMessage) > AgentConstants.LAST_MESSAGE_MAX_LENGTH) {
            lastMessage = StringUtils.substring(lastMessage, 0, AgentConstants.LAST_MESSAGE_MAX_LENGTH) + "...";
        }

        String sessionName = title;

        RequestContext rc = RequestContext.get();
        // The user's current org from the request fills org, createorg and useorg alike, and is
        // passed again to the base-data add-new handler after the save.
        long userOrgId = rc.getOrgId();
        // The same generated id is written as both id and masterid, so the new record is its own
        // master.
        long id = ID.genLongId();
        DynamicObject chatSessionDo= BusinessDataServiceHelper.newDynamicObject(GaiFormIdEnum.GAI_CHAT_SESSION.getId());
        chatSessionDo.set("id", id);
        // getChatSessionPage drops sessions whose lastmessagetime or name is null, so these two
        // fields decide whether the new session shows up in that list.
        chatSessionDo.set("lastmessagetime", KDDateUtils.now());
        chatSessionDo.set("name", sessionName);
        chatSessionDo.set("lastusermessage", lastMessage);
        chatSessionDo.set("assistantid", assistantId);
        chatSessionDo.set("chatsessionid", chatSessionId);
        chatSessionDo.set("masterid", id);
        // Session and message queries in this class filter on enable equal to the YES key, so a
        // session saved with another value is left out of getChatSessionPage.
        chatSessionDo.set("enable", enableEnum.getKeyStr());
        chatSessionDo.set("ctrlstrategy", CtrlStrategyEnum.ALL.getId());
        chatSessionDo.set("org", userOrgId);
        chatSessionDo.set("createorg", userOrgId);
        chatSessionDo.set("useorg", userOrgId);

        if (context != null) {
            // The client type comes from the context's slide environment, mapped by the shared
            // client type service.
            chatSessionDo.set("clienttype", clientTypeService.slideEnv2ClientType(context.getSlideenv()).getId());
            chatSessionDo.set("opusername", context.getOpUserName());
            // A positive operator user id loads that bos_user record from cache as creator; a null
            // or non-positive id falls back to the current user. Example: operator id 0 makes the
            // current user the creator.
            chatSessionDo.set("creator", context.getOpUserId() != null && context.getOpUserId() > 0 ? BusinessDataServiceHelper.loadSingleFromCache(context.getOpUserId(), "bos_user") : UserServiceHelper.getCurrentUser("id"));

            // The whole Context is serialized with fastjson; updateChatSession later rewrites this
            // same field from the then-cached Context.
            String jsonString = JSON.toJSONString(context);
            chatSessionDo.set("context_tag", jsonString);
        }

        Object[] saveObjs = SaveServiceHelper.save(new DynamicObject[]{chatSessionDo});

        // Runs right after the save whatever the save returned, using the same org id as the
        // record's org fields.
        BaseDataServiceHelper.baseDataAddnewHandler(chatSessionDo, userOrgId);

        // A null or empty save result makes the method return null, so callers must handle a
        // missing DTO.
        if (saveObjs != null && saveObjs.length > 0) {
            log.info("save success size: {}",  saveObjs.length);

            // The DTO is built from the same in-memory object that was saved, not from a reload.
            return transChatSessionDTO(chatSessionDo);
        }
        else {
            log.info("save fail.");
            return null;
        }
    }

    /**
     * 解析会话展示名称。研读Agent会话：名称取研读Agent的标题（超过25个字符截断）；否则沿用默认名称。
     */
    private static String resolveSessionName(Context context, String defaultName) {
        // Returns the default when there is no context, report editing is off, or the report agent
        // id is zero or negative; only then is no record loaded.
        if (context == null || !context.isEnableReportEdit() || context.getReportGenAgentId() <= 0L) {
            return defaultName;
        }
        // Loads the report-generation agent record by the id held in the context.
        DynamicObject reportGenAgentDo = BusinessDataServiceHelper.loadSingle(
                context.getReportGenAgentId(), GaiFormIdEnum.GAI_AGENT_REPORT_GEN.getId());
        if (reportGenAgentDo != null) {
            String reportTitle = reportGenAgentDo.getString("title");
            if (StringUtils.isNotEmpty(reportTitle)) {
                // Cut to TITLE_MAX_LENGTH, the same limit saveChatSession applies to titles.
                return StringUtils.length(reportTitle) > AgentConstants.TITLE_MAX_LENGTH
                        ? StringUtils.substring(reportTitle, 0, AgentConstants.TITLE_MAX_LENGTH) : reportTitle;
            }
        }
        // Reached when the agent record is missing or its title is empty;
        // updateChatSessionEnableReportEdit passes null here, so in that case the name is left
        // untouched.
        return defaultName;
    }

    /**
     * Maps each session's primary key to its chat session id; a null or empty input returns an
     * empty map without querying.
     */
    public static Map<Long, String> getSessionIdList(List<String> chatSessionIdList) {
        Map<Long, String> map = new HashMap<>();
        if (CollectionUtils.isNotEmpty(chatSessionIdList)) {
            // Only id and chatsessionid are loaded, which is all the map needs.
            DynamicObject[] doArr = BusinessDataServiceHelper.load(GaiFormIdEnum.GAI_CHAT_SESSION.getId(), "id,chatsessionid",
                    new QFilter("chatsessionid", "in", chatSessionIdList).toArray());

            if (doArr != null) {
                for (DynamicObject dynamicObject : doArr) {
                    // Chat session ids with no record are simply absent; if two records share one
                    // chat session id, both keys appear with the same value.
                    map.put((Long) dynamicObject.getPkValue(), dynamicObject.getString("chatsessionid"));
                }
            }
        }

        return map;
    }

    /**
     * Looks a session up by its chat session id string and returns null when no record matches.
     */
    public static ChatSessionDTO getChatSession(String chatSessionId) {
        ChatSessionDTO chatSessionDTO = null;
        DynamicObject chatSessionDo = BusinessDataServiceHelper.loadSingle(GaiFormIdEnum.GAI_CHAT_SESSION.getId(),
                new QFilter("chatsessionid", "=", chatSessionId).toArray());
        if (chatSessionDo != null) {
            chatSessionDTO = transChatSessionDTO(chatSessionDo);
        }
        return chatSessionDTO;
    }

    /**
     * Same as the string overload but matches on the primary key.
     */
    public static ChatSessionDTO getChatSession(Long sessionId) {
        ChatSessionDTO chatSessionDTO = null;
        DynamicObject chatSessionDo = BusinessDataServiceHelper.loadSingle(GaiFormIdEnum.GAI_CHAT_SESSION.getId(),
                new QFilter("id", "=", sessionId).toArray());
        if (chatSessionDo != null) {
            chatSessionDTO = transChatSessionDTO(chatSessionDo);
        }
        return chatSessionDTO;
    }

    /**
     * Pushes one chunk of model thinking text under the think_chat action, attaching the run's
     * current status when the run exists.
     */
    public static void pushAssistantStreamThinkMessage(Context context, Message message, String streamThinkMessage, int seqNo) {
        // The run is looked up on every call, even when the chunk turns out to be empty.
        Run run = RunService.getRunById(message.getRunId());

        String runId = StrUtils.longAsString(message.getRunId());
        String messageId = StrUtils.longAsString(message.getMessageId());
        String runStepId = StrUtils.longAsString(message.getRunStepId());

        // An empty chunk pushes nothing; there is no end signal in this method, unlike
        // pushAssistantStreamMessage.
        if (StringUtils.isNotEmpty(streamThinkMessage)) {
            ChatMessageDTO chatMessageDTO = new ChatMessageDTO();
            chatMessageDTO.setId(context.getChatSessionId());
            // Task id and run id are the same string here.
            chatMessageDTO.setTaskId(runId);
            chatMessageDTO.setMessageId(messageId);
            chatMessageDTO.setType(message.getType());
            chatMessageDTO.setRunId(runId);
            chatMessageDTO.setRunStepId(runStepId);
            chatMessageDTO.setStream(true);
            chatMessageDTO.setMessage(streamThinkMessage);
            // The caller's sequence number is passed through unchanged on each chunk.
            chatMessageDTO.setSeqNo(seqNo);
            if (run != null) {
                chatMessageDTO.setRunStatus(run.getRunStatus());
            }
            PushMsgService.pushResult(context, ResultActionType.think_chat.name(), chatMessageDTO);
        }
    }

    /**
     * Pushes one streamed chunk of an assistant message and, when isEnd is true, sends the end
     * signals and runs the configured callback. Nothing at all is pushed, not even end signals,
     * when the message's content tag is empty.
     */
    public static void pushAssistantStreamMessage(Context context, Message message, String streamMessageContent, boolean isEnd, String configTag, int seqNo) {
        String contentTag = message.getContentTag();

        //按消息缓存技能信息
        String skillMessageCache = "skillMessageCache_"+message.getMessageId();
        Skill skill = EngineCache.getAppCache(context.getChatSessionId()).get(skillMessageCache, Skill.class);
        // On a cache miss the skill is loaded with getSkill and stored for the following chunks.
        if (skill == null) {
            skill = getSkill(message);
            EngineCache.getAppCache(context.getChatSessionId()).put(skillMessageCache, skill);
        }

        Run run = RunService.getRunById(message.getRunId());
        if (StringUtils.isNotEmpty(contentTag)) {
            String runId = StrUtils.longAsString(message.getRunId());
            String taskId = runId;
            String messageId = StrUtils.longAsString(message.getMessageId());
            String runStepId = StrUtils.longAsString(message.getRunStepId());

            if (StringUtils.isNotEmpty(streamMessageContent)) {
                // Annotations are parsed from the message's whole content tag, not from the
                // current chunk.
                List<BaseAnnotation> annotationList = AnnotationService.parseMessageAnnotations(contentTag);
                ChatMessageDTO chatMessageDTO = new ChatMessageDTO();
                chatMessageDTO.setId(context.getChatSessionId());
                chatMessageDTO.setTaskId(taskId);
                chatMessageDTO.setMessageId(messageId);
                chatMessageDTO.setType(message.getType());
                chatMessageDTO.setRunId(runId);
                chatMessageDTO.setRunStepId(runStepId);
                chatMessageDTO.setStream(true);
                chatMessageDTO.setSkill(skill);
                chatMessageDTO.setAnnotations(annotationList);
                chatMessageDTO.setMessage(streamMessageContent);
                // Index is the length of the message's content tag, not an offset of this chunk.
                // Example: a content tag of 120 characters gives index 120 for the chunk pushed
                // with it.
                chatMessageDTO.setIndex(contentTag.length());
                chatMessageDTO.setSeqNo(seqNo);
                if (run != null) {
                    chatMessageDTO.setRunStatus(run.getRunStatus());
                }
                PushMsgService.pushResult(context, ResultActionType.chat.name(), chatMessageDTO);
            }
            // End handling runs in this order: stream-down, waiting-done, removal of the cached
            // skill, then the callback, so the client has its end signals before the callback
            // service is called.
            if (isEnd) {
                PushMsgService.pushStreamDown(context, runId, "0", "", messageId, runId);
                PushMsgService.pushWaitingDone(context, 0L, runId);
                // Removing the key here stops the cached skill from outliving the message it was
                // stored for.
                EngineCache.getAppCache(context.getChatSessionId()).remove(skillMessageCache);
                callbackV1(message, configTag);
            }

        }
    }

    /**
     * Same flow as the overload above, except the task id on each pushed chunk comes from the
     * caller instead of being the run id.
     */
    public static void pushAssistantStreamMessage(Context context, Message message, String streamMessageContent, boolean isEnd, String configTag, int seqNo, String taskId) {
        String contentTag = message.getContentTag();

        //按消息缓存技能信息
        String skillMessageCache = "skillMessageCache_"+message.getMessageId();
        Skill skill = EngineCache.getAppCache(context.getChatSessionId()).get(skillMessageCache, Skill.class);
        if (skill == null) {
            skill = getSkill(message);
            EngineCache.getAppCache(context.getChatSessionId()).put(skillMessageCache, skill);
        }

        Run run = RunService.getRunById(message.getRunId());
        if (StringUtils.isNotEmpty(contentTag)) {
            String runId = StrUtils.longAsString(message.getRunId());
            String messageId = StrUtils.longAsString(message.getMessageId());
            String runStepId = StrUtils.longAsString(message.getRunStepId());

            if (StringUtils.isNotEmpty(streamMessageContent)) {
                List<BaseAnnotation> annotationList = AnnotationService.parseMessageAnnotations(contentTag);
                ChatMessageDTO chatMessageDTO = new ChatMessageDTO();
                chatMessageDTO.setId(context.getChatSessionId());
                // The caller's task id is used here, while runId and the stream-down arguments
                // still use the message's run id.
                chatMessageDTO.setTaskId(taskId);
                chatMessageDTO.setMessageId(messageId);
                chatMessageDTO.setType(message.getType());
                chatMessageDTO.setRunId(runId);
                chatMessageDTO.setRunStepId(runStepId);
                chatMessageDTO.setStream(true);
                chatMessageDTO.setSkill(skill);
                chatMessageDTO.setAnnotations(annotationList);
                chatMessageDTO.setMessage(streamMessageContent);
                chatMessageDTO.setIndex(contentTag.length());
                chatMessageDTO.setSeqNo(seqNo);
                if (run != null) {
                    chatMessageDTO.setRunStatus(run.getRunStatus());
                }
                PushMsgService.pushResult(context, ResultActionType.chat.name(), chatMessageDTO);
            }
            // The end signals still carry the run id, not the caller's task id.
            if (isEnd) {
                PushMsgService.pushStreamDown(context, runId, "0", "", messageId, runId);
                PushMsgService.pushWaitingDone(context, 0L, runId);
                EngineCache.getAppCache(context.getChatSessionId()).remove(skillMessageCache);
                callbackV1(message, configTag);
            }

        }
    }

    /**
     * v1版本：消息全文下发完成后回调
     */
    private static void callbackV1(Message message, String configTag) {
        log.info("lastUserMessage:{}, configTag:{}", message.getMessageId(), configTag);
        if (StringUtils.isNotEmpty(configTag)) {
            // configTag holds the message's config as JSON; the callback target and its required
            // parameters are read from it.
            JSONObject configJo = JSONObject.parseObject(configTag);
            CallBackInfo callBackInfo = null;
            JSONObject callBackInfoJo = configJo.getJSONObject("callBackInfo");
            if (callBackInfoJo != null) {
                callBackInfo = callBackInfoJo.toJavaObject(CallBackInfo.class);
                log.info("start trigger callback ...");

                // Stays null when requiredParams is absent, and is still serialized and passed as
                // the first argument.
                MsRequiredParams msRequiredParams = null;
                JSONObject msRequiredParamsJo = configJo.getJSONObject("requiredParams");
                if (msRequiredParamsJo != null) {
                    msRequiredParams = msRequiredParamsJo.toJavaObject(MsRequiredParams.class);
                }

                // The assistant message of the run is loaded and serialized as the second argument
                // of the callback.
                ApiChatMessageDTO apiChatMessageDTO = MessageService.getAssistantMessage(message.getRunId());
                log.info("execute mservice requiredParams:{}, bizParams:{}", JSONObject.toJSONString(msRequiredParams), JSONObject.toJSONString(apiChatMessageDTO));
                // Calls the business service named by cloud id, app id, service name and method
                // name with two JSON strings; the result is only logged, never returned.
                Object obj = DispatchServiceHelper.invokeBizService(callBackInfo.getCloudId(),
                        callBackInfo.getAppId(),
                        callBackInfo.getServiceName(),
                        callBackInfo.getMethodName(),
                        new Object[] { JSONObject.toJSONString(msRequiredParams), JSONObject.toJSONString(apiChatMessageDTO) });

                log.info("callback result : {}", JSONObject.toJSONString(obj));
            }
        }
    }

    /**
     * Pushes a stored user or assistant message in full. Assistant messages are split into chunks
     * and sent with short random pauses; other types go out as a single piece. A stream-done
     * message follows the chunks, then waiting-done.
     */
    public static void pushUserOrAssistantMessage(Context context, Message message) {
        String contentTag = message.getContentTag();
        // When the config embedded in the content tag says needPushMsg is false, nothing is
        // pushed, not even waiting-done.
        GaiMsgConfig gaiMsgConfig = AnnotationService.parseGaiMsgConfig(contentTag);
        if (gaiMsgConfig != null && !gaiMsgConfig.getNeedPushMsg()) {
            return;
        }

        // Loaded directly here, without the per-message cache used by pushAssistantStreamMessage.
        Skill skill = getSkill(message);
        //assistant 类型的消息需要分段增量下发
        boolean stream = ChatMessageTypeEnum.ASSISTANT.getId().intValue() == message.getType().intValue();
        Run run = RunService.getRunById(message.getRunId());
        if (StringUtils.isNotEmpty(contentTag)) {
            // Tagged segments are swapped for numbered placeholders before splitting, so the
            // splitter cannot cut through one. Example: "see S now" with one segment S becomes
            // "see [gaitag]0[/gaitag] now".
            List<String> tagAndContentList = AnnotationService.parseTagAndContentList(contentTag);
            if (CollectionUtils.isNotEmpty(tagAndContentList)) {
                for (int i = 0; i < tagAndContentList.size(); i++) {
                    // StringUtils.replace swaps every occurrence, so a segment repeated later in
                    // the list was already replaced under the earlier index, which restores to the
                    // same text.
                    contentTag = StringUtils.replace(contentTag, tagAndContentList.get(i), String.format("[gaitag]%s[/gaitag]", i));
                }
            }

            // Non-assistant messages are pushed as a single chunk holding the whole placeholder
            // text.
            List<String> textList = stream ? TextSplitter.splitText(contentTag) : Collections.singletonList(contentTag);
            if (CollectionUtils.isNotEmpty(textList)) {
                // Annotations come from the original content tag, before placeholders were put in.
                List<BaseAnnotation> annotationList = AnnotationService.parseMessageAnnotations(message.getContentTag());
                String runId = StrUtils.longAsString(message.getRunId());
                String taskId = runId;
                String messageId = StrUtils.longAsString(message.getMessageId());
                String runStepId = StrUtils.longAsString(message.getRunStepId());

                // One DTO is reused for every chunk; only message and index change between pushes.
                ChatMessageDTO chatMessageDTO = new ChatMessageDTO();
                chatMessageDTO.setId(context.getChatSessionId());
                chatMessageDTO.setTaskId(taskId);
                chatMessageDTO.setMessageId(messageId);
                chatMessageDTO.setType(message.getType());
                chatMessageDTO.setRunId(runId);
                chatMessageDTO.setRunStepId(runStepId);
                chatMessageDTO.setStream(true);
                chatMessageDTO.setSkill(skill);
                chatMessageDTO.setAnnotations(annotationList);
                if (run != null) {
                    chatMessageDTO.setRunStatus(run.getRunStatus());
                }

                StringBuilder pushedMsgSb = new StringBuilder();
                // This is the same object as chatMessageDTO, not a copy, so the fields cleared
                // below are cleared on it once all chunks are pushed.
                ChatMessageDTO streamDoneMessageDTO = chatMessageDTO;
                int index = 0;
                for (int i = 0; i < textList.size(); i++) {
                    // Waits a random 0 to 499 milliseconds before each chunk; the upper bound of
                    // nextInt is exclusive.
                    ThreadUtils.sleep(RandomUtils.nextInt(0, 500));

                    //判断对话是否已经被用户打断了
                    if (run != null && MessageService.userMessageCancelled(run.getMessageId())) {
                        log.info("user message cancelled : {}", run.getMessageId());
                        // Only content_tag changes on the reloaded message, so it keeps exactly
                        // what the client has already received.
                        DynamicObject messageDo = BusinessDataServiceHelper.loadSingle(message.getMessageId(), GaiFormIdEnum.GAI_CHAT_MESSAGE.getId());
                        if (messageDo != null) {
                            messageDo.set("content_tag", pushedMsgSb.toString());

                            SaveServiceHelper.save(new DynamicObject[] { messageDo });
                        }
                        return;
                    }

                    String text = textList.get(i);
                    // Placeholders in this chunk are turned back into their original segments
                    // before it is pushed.
                    List<String> gaitagAndContentList = AnnotationService.parseTagAndContentList(text);
                    if (CollectionUtils.isNotEmpty(gaitagAndContentList)) {
                        for (int j = 0; j < gaitagAndContentList.size(); j++) {
                            String gaitagAndContent = gaitagAndContentList.get(j);
                            // The number between the markers is the position in tagAndContentList
                            // recorded before splitting.
                            int gaitagIndex = Integer.parseInt(gaitagAndContent.replace("[gaitag]", "").replace("[/gaitag]", ""));
                            text = StringUtils.replace(text, gaitagAndContent, tagAndContentList.get(gaitagIndex));
                        }
                    }

                    chatMessageDTO.setMessage(text);
                    // Index is the character offset of this chunk within the restored text.
                    // Example: chunks "ab" and "cde" are pushed with indexes 0 and 2.
                    chatMessageDTO.setIndex(index);
                    index += text.length();
                    PushMsgService.pushResult(context, ResultActionType.chat.name(), chatMessageDTO);

                    pushedMsgSb.append(text);
                }

                // Message, run step id and annotations are cleared so the stream-done push carries
                // only ids, skill and run status.
                streamDoneMessageDTO.setMessage(null);
                streamDoneMessageDTO.setRunStepId(null);
                streamDoneMessageDTO.setAnnotations(null);
                PushMsgService.pushResult(context, ResultActionType.streamDone.name(), streamDoneMessageDTO);
            }
            // Sent whenever the content tag is non-empty, even if splitting produced no chunks;
            // the run id is turned into a string with String.valueOf.
            PushMsgService.pushWaitingDone(context, 0L, String.valueOf(message.getRunId()));
        }
    }

    /**
     * Builds the skill for a message from its process or agent record; returns null when the skill
     * id is null or not positive, or when no record is found.
     */
    private static Skill getSkill(Message message) {
        Skill skill = null;

        Long skillId = message.getSkillId();
        if (skillId != null && skillId > 0) {
            String skillType = message.getSkillType();
            DynamicObject skillDo = null;
            // The comparison ignores case; any other type, including a null one, loads from the
            // agent form.
            if (StringUtils.equalsIgnoreCase(skillType, Skill.Type.PROCESS.name())) {
                skillDo = BusinessDataServiceHelper.loadSingle(skillId, GaiFormIdEnum.GAI_PROCESS.getId());
            } else {
                skillDo = BusinessDataServiceHelper.loadSingle(skillId, GaiFormIdEnum.GAI_AGENT.getId());
            }
            if (skillDo != null) {
                skill = new Skill();
                skill.setId(String.valueOf(skillDo.getPkValue()));
                skill.setName(skillDo.getString("name"));
                skill.setType(Skill.getTypeByName(skillType));

                // Only an AGENT type gets a picture URL, so a null or unknown type loads the agent
                // record but leaves the picture unset.
                if (StringUtils.equalsIgnoreCase(skillType, Skill.Type.AGENT.name())) {
                    skill.setPicture(AgentService.assemblyPictureWebUrl(skillDo.getString("picture")));
                }
            }
        }
        return skill;
    }

    /**
     * Resolves the user of the current request.
     */
    public static ChatUser getChatUser() {
        return getChatUser(RequestContext.get().getCurrUserId());
    }

    public static ChatUser getChatUser(long userId) {
        // Only the name field is loaded; the record is read without a null check.
        DynamicObject userDo = UserServiceHelper.getUserInfoByID(userId, "name");
        ChatUser chatUser = new ChatUser();
        chatUser.setUserId(StrUtils.longAsString(userId));
        chatUser.setUserName(userDo.getString("name"));
        //设置头像
        Map<Long, String> userAvatarPathMap = UserServiceHelper.getUserAvatarPath(Collections.singletonList(userId), true);
        chatUser.setPicture(userAvatarPathMap.get(userId));
        return chatUser;
    }

    /**
     * Returns one page of a session's history using the message id as cursor; an unknown chat
     * session id gives an empty result with no list set.
     */
    public static PageResult<ChatMessageDTO> getChatMessagePage(String chatSessionId, PageQuery pageQuery) {
        PageResult<ChatMessageDTO> pageResult = new PageResult<>();
        ChatSessionDTO chatSessionDTO = getChatSession(chatSessionId);
        if (chatSessionDTO != null) {
            long sessionId = Long.parseLong(chatSessionDTO.getSessionId());
            String searchKey = pageQuery.getSearchKey();

            int pageSize = pageQuery.getPageSize();
            // A positive cursor id limits the page to messages with smaller ids, that is, older
            // ones.
            Long lastMessageId = pageQuery.getLasId();

            // Only enabled messages of the four chat types for this session are loaded; run-step
            // messages come in later through fillRunStepChatList.
            QFilter qFilter = new QFilter("enable", "=", EnableEnum.YES.getKeyStr())
                    .and("sessionid", "=", sessionId)
                    .and("type", "in", Arrays.asList(ChatMessageTypeEnum.USER.getId(), ChatMessageTypeEnum.ASSISTANT.getId(), ChatMessageTypeEnum.PROCESS.getId(), ChatMessageTypeEnum.VISION.getId()));

            if (StringUtils.isNotEmpty(searchKey)) {
                // The search key is matched anywhere within the name field.
                qFilter.and("name", "like", "%"+searchKey+"%");
            }
            if (lastMessageId != null && lastMessageId > 0L) {
                qFilter.and("id", "<", lastMessageId);
            }

            // A page size of -1 loads everything; otherwise one extra row is read to detect more
            // pages. Example: size 20 loads 21 rows, and 21 returned rows set hasMore and drop the
            // last one.
            int loadPageSize = (pageSize == -1) ? pageSize : (pageSize+1);
            // Sorted newest first, so the extra row dropped below is the oldest one.
            DynamicObject[] chatMessageDoArr = BusinessDataServiceHelper.load(GaiFormIdEnum.GAI_CHAT_MESSAGE.getId(), "id,sessionid,type,content_tag,runid,runstepid,createtime,config_tag,thought_tag,assistantid,skillid,skilltype,skillsrc,msgstatus,chattraceid", qFilter.toArray(), "id desc", loadPageSize);

            // 研读Agent会话且当前页没有已聚合消息时，加载会话全部消息，按读时聚合返回
            if (chatSessionDTO.isEnableReportEdit() && !ReportGenAgentService.hasAggregatedMessage(chatMessageDoArr)) {
                // The reload matches user, assistant and process types only, not the VISION type
                // used by the paged query.
                DynamicObject[] allMsgs = BusinessDataServiceHelper.load(GaiFormIdEnum.GAI_CHAT_MESSAGE.getId(), "id,sessionid,type,content_tag,runid,runstepid,createtime,config_tag,thought_tag,assistantid,skillid,skilltype,skillsrc,msgstatus,chattraceid", new QFilter("enable", "=", EnableEnum.YES.getKeyStr()).and("sessionid", "=", sessionId).and("type", "in", Arrays.asList(ChatMessageTypeEnum.USER.getId(), ChatMessageTypeEnum.ASSISTANT.getId(), ChatMessageTypeEnum.PROCESS.getId())).toArray(), "id asc");
                return ReportGenAgentService.aggregateReportMessagesOnRead(chatSessionId, chatSessionDTO, allMsgs);
            }

            // The chat session id is passed so every DTO carries it as its id.
            List<ChatMessageDTO> chatMessageDTOList = transChatMessageDTOList(chatSessionId, chatMessageDoArr);
            if (CollectionUtils.isNotEmpty(chatMessageDTOList)) {
                if (pageSize != -1 && chatMessageDTOList.size() > pageSize) {
                    pageResult.setHasMore(true);
                    chatMessageDTOList = chatMessageDTOList.subList(0, chatMessageDTOList.size()-1);
                }

                // The fill steps run in this order and each works on the trimmed list in place.
                fillUserFeedback(chatMessageDTOList);
                fillRunInfo(chatMessageDTOList);
                fillRunStepChatList(chatMessageDTOList);
                fillSkillInfo(chatMessageDTOList);
            }

            // The page is re-sorted by message id so it is returned oldest first. Example: loaded
            // ids 9, 8, 7 are returned as 7, 8, 9.
            chatMessageDTOList = chatMessageDTOList.stream().sorted(Comparator.comparingLong(chatMessageDTO -> Long.parseLong(chatMessageDTO.getMessageId()))).collect(Collectors.toList());

            pageResult.setList(chatMessageDTOList);

        }
        return pageResult;
    }

    /**
     * Loads messages of several sessions in id order; assistant and process messages always match,
     * user messages only when their status is completed.
     */
    public static List<ChatMessageDTO> getChatMessageList(Set<Long> sessionIdList, Date startTime) {
        QFilter userTypeQFilter = new QFilter("type", "=", ChatMessageTypeEnum.USER.getId()).and("msgstatus", "=", RunStepStatusEnum.COMPLETED.getId());
        QFilter typeQFilter = new QFilter("type", "in", Arrays.asList(ChatMessageTypeEnum.ASSISTANT.getId(), ChatMessageTypeEnum.PROCESS.getId())).or(userTypeQFilter);

        QFilter qFilter = new QFilter("sessionid", "in", sessionIdList)
                .and("enable", "=", EnableEnum.YES.getKeyStr())
                .and(typeQFilter);
        // The start time is exclusive; a null start time loads the full history of the sessions.
        if (startTime != null) {
            qFilter.and("createtime", ">", startTime);
        }
        DynamicObject[] chatMessageDoArr = BusinessDataServiceHelper.load(GaiFormIdEnum.GAI_CHAT_MESSAGE.getId(), "id,sessionid,type,content_tag,runid,runstepid,createtime,config_tag,thought_tag,assistantid,skillid,skilltype,skillsrc,msgstatus,chattraceid", qFilter.toArray(), "id asc");

        // No chat session id is passed, so the DTOs' id stays null.
        List<ChatMessageDTO> chatMessageDTOList = transChatMessageDTOList(null, chatMessageDoArr);
        if (CollectionUtils.isNotEmpty(chatMessageDTOList)) {
            // Only feedback and run info are filled here, not run-step lists or skill details.
            fillUserFeedback(chatMessageDTOList);
            fillRunInfo(chatMessageDTOList);
        }

        return chatMessageDTOList;
    }

    /**
     * Replaces the id-and-type skill stubs made by transChatMessageDTOList with loaded skills that
     * carry a name and, for agents, a picture.
     */
    private static List<ChatMessageDTO> fillSkillInfo(List<ChatMessageDTO> chatMessageDTOList) {
        if (CollectionUtils.isNotEmpty(chatMessageDTOList)) {
            List<Long> processIdList = new ArrayList<>(10);
            List<Long> agentIdList = new ArrayList<>(10);
            for (ChatMessageDTO chatMessageDTO : chatMessageDTOList) {
                Skill skill = chatMessageDTO.getSkill();
                // Ids are split by type; anything other than PROCESS is looked up in the agent
                // form.
                if (skill != null && skill.getType() != null) {
                    Skill.Type type = skill.getType();
                    if (StringUtils.equalsIgnoreCase(type.name(), Skill.Type.PROCESS.name())) {
                        processIdList.add(Long.parseLong(skill.getId()));
                    } else {
                        agentIdList.add(Long.parseLong(skill.getId()));
                    }
                }
            }

            // Keys join id and type name. Example: process 42 is stored under "42_PROCESS".
            Map<String, Skill> skillMap = new HashMap<>(10);
            if (CollectionUtils.isNotEmpty(processIdList)) {
                DynamicObject[] processDoArr = BusinessDataServiceHelper.load(GaiFormIdEnum.GAI_PROCESS.getId(), "id,number,name", new QFilter("id", "in", processIdList).toArray());
                if (processDoArr != null) {
                    for (DynamicObject processDo : processDoArr) {
                        Skill skill = new Skill();
                        skill.setId(String.valueOf(processDo.getPkValue()));
                        skill.setName(processDo.getString("name"));
                        skill.setType(Skill.Type.PROCESS);
                        skillMap.put(String.format("%s_%s", skill.getId(), skill.getType().name()), skill);
                    }
                }
            }

            if (CollectionUtils.isNotEmpty(agentIdList)) {
                DynamicObject[] agentDoArr = BusinessDataServiceHelper.load(GaiFormIdEnum.GAI_AGENT.getId(), "id,number,name,picture", new QFilter("id", "in", agentIdList).toArray());
                if (agentDoArr != null) {
                    for (DynamicObject agentDo : agentDoArr) {
                        Skill skill = new Skill();
                        skill.setId(String.valueOf(agentDo.getPkValue()));
                        skill.setName(agentDo.getString("name"));
                        skill.setType(Skill.Type.AGENT);
                        skill.setPicture(AgentService.assemblyPictureWebUrl(agentDo.getString("picture")));
                        skillMap.put(String.format("%s_%s", skill.getId(), skill.getType().name()), skill);
                    }
                }
            }

            if (skillMap != null) {
                for (ChatMessageDTO chatMessageDTO : chatMessageDTOList) {
                    Skill skill = chatMessageDTO.getSkill();
                    if (skill != null) {
                        String skillId = skill.getId();
                        // A skill with no type gets a key ending in an underscore, which matches
                        // no entry, so it keeps its stub.
                        String skillType = "";
                        Skill.Type type = skill.getType();
                        if (type != null) {
                            skillType = type.name();
                        }

                        String key = String.format("%s_%s", skillId, skillType);
                        skill = skillMap.get(key);
                        // When no record was found, the stub with only id and type stays on the
                        // message.
                        if (skill != null) {
                            chatMessageDTO.setSkill(skill);
                        }
                    }
                }
            }
        }

        return chatMessageDTOList;
    }

    /**
     * Attaches to each message the feedback saved under its chat trace id, keeping only TAP and
     * LIKE records.
     */
    private static List<ChatMessageDTO> fillUserFeedback(List<ChatMessageDTO> chatMessageDTOList) {
        if (CollectionUtils.isNotEmpty(chatMessageDTOList)) {
            List<String> chatTraceIdList = chatMessageDTOList.stream().map(ChatMessageDTO::getChatTraceId).collect(Collectors.toList());

            DynamicObject[] userFeedbackDoArr = BusinessDataServiceHelper.load(GaiFormIdEnum.GAI_USER_FEEDBACK.getId(),
                    "id,chattraceid,feedbacktype,contenttype,content",
                    new QFilter("chattraceid", "in", chatTraceIdList).toArray());
            Map<String, Feedback> chatTraceIdFeedbackMap = new HashMap<>();
            if (userFeedbackDoArr != null) {
                for (DynamicObject userFeedbackDo : userFeedbackDoArr) {
                    String feedbackType = userFeedbackDo.getString("feedbacktype");
                    // Other feedback types are ignored, so such messages get no feedback object.
                    if (StringUtils.equalsIgnoreCase(feedbackType, UserFeedbackTypeEnum.TAP.getId()) || StringUtils.equalsIgnoreCase(feedbackType, UserFeedbackTypeEnum.LIKE.getId())) {
                        String chatTraceId = userFeedbackDo.getString("chattraceid");
                        Feedback feedback = new Feedback();
                        feedback.setFeedbackId(StrUtils.longAsString((Long) userFeedbackDo.getPkValue()));
                        // The stored feedback type string is turned into the integer type of the
                        // DTO.
                        feedback.setType(Integer.parseInt(feedbackType));
                        feedback.setContentType(userFeedbackDo.getString("contenttype"));
                        feedback.setContent(userFeedbackDo.getString("content"));
                        feedback.setChatTraceId(chatTraceId);
                        // When several records share a trace id, the one read last wins.
                        chatTraceIdFeedbackMap.put(chatTraceId, feedback);
                    }
                }
            }
            for (ChatMessageDTO chatMessageDTO : chatMessageDTOList) {
                Feedback feedback = chatTraceIdFeedbackMap.get(chatMessageDTO.getChatTraceId());
                // Every message gets its feedback set, null where none matched, replacing any
                // earlier value.
                chatMessageDTO.setFeedback(feedback);
            }
        }
        return chatMessageDTOList;
    }

    /**
     * Returns the first run-step message for the given run step id, or null when there is none.
     */
    public static ChatMessageDTO getRunStepMessageByRunStepId(String chatSessionId, Long runStepId) {
        QFilter qFilter = new QFilter("runstepid", "=", runStepId).and("type", "=", ChatMessageTypeEnum.RUNSTEP.getId());
        DynamicObject[] chatMessageDoArr = BusinessDataServiceHelper.load(GaiFormIdEnum.GAI_CHAT_MESSAGE.getId(), "id,sessionid,type,content_tag,runid,runstepid,createtime,thought_tag,config_tag,assistantid,skillid,skilltype,skillsrc,msgstatus,chattraceid", qFilter.toArray());
        List<ChatMessageDTO> chatMessageDTOList = transChatMessageDTOList(chatSessionId, chatMessageDoArr);
        return CollectionUtils.isNotEmpty(chatMessageDTOList) ? chatMessageDTOList.get(0) : null;
    }

    /**
     * Sets each message's run status and, for assistant messages, the trace array from the run's
     * metadata.
     */
    private static List<ChatMessageDTO> fillRunInfo(List<ChatMessageDTO> chatMessageDTOList) {
        if (CollectionUtils.isNotEmpty(chatMessageDTOList)) {
            // Every run id must be numeric here; transChatMessageDTOList always fills it from a
            // long value.
            Set<Long> runIdList = chatMessageDTOList.stream().map(chatMessageDTO -> Long.parseLong(chatMessageDTO.getRunId())).collect(Collectors.toSet());

            Map<Long,Run> idRunMap = RunService.getIdRunMap(runIdList);
            for (ChatMessageDTO chatMessageDTO : chatMessageDTOList) {
                // An empty or "0" run id defaults to completed; a run found below overrides this.
                if (StringUtils.isEmpty(chatMessageDTO.getRunId()) || StringUtils.equalsIgnoreCase(chatMessageDTO.getRunId(), "0")) {
                    chatMessageDTO.setRunStatus(RunStepStatusEnum.COMPLETED.getId());
                }

                String runId = chatMessageDTO.getRunId();
                if (StringUtils.isNotEmpty(runId)) {
                    Run run = idRunMap.get(Long.parseLong(runId));
                    if (run != null) {
                        chatMessageDTO.setRunStatus(run.getRunStatus());

                        String metadataTag = run.getMetadataTag();
                        // Only assistant messages get the trace, taken from the "trace" key of the
                        // run's metadata JSON.
                        if (ChatMessageTypeEnum.ASSISTANT.getId().equals(chatMessageDTO.getType())) {
                            if (StringUtils.isNotEmpty(metadataTag)) {
                                JSONObject metadataTagJo = JSONObject.parseObject(metadataTag);
                                JSONArray traceJa = metadataTagJo.getJSONArray("trace");
                                chatMessageDTO.setTrace(traceJa);
                            }
                        }
                    }
                }
            }
        }
        return chatMessageDTOList;
    }

    /**
     * Loads the run-step messages of all runs on the page, turns them into RunStepMessage entries
     * and attaches each run's list to its matching messages.
     */
    private static List<ChatMessageDTO> fillRunStepChatList(List<ChatMessageDTO> chatMessageDTOList) {

        if (CollectionUtils.isNotEmpty(chatMessageDTOList)) {
            // Only positive run ids are queried, so messages without a run get no step list.
            List<Long> runIdList = chatMessageDTOList.stream().filter(chatMessageDTO -> Long.parseLong(chatMessageDTO.getRunId()) > 0).map(chatMessageDTO -> Long.parseLong(chatMessageDTO.getRunId())).collect(Collectors.toList());

            QFilter qFilter = new QFilter("type", "=", ChatMessageTypeEnum.RUNSTEP.getId()).and("runid", "in", runIdList);

            // Loaded oldest first; groupingBy below keeps this order within each run's list.
            DynamicObject[] chatMessageDoArr = BusinessDataServiceHelper.load(GaiFormIdEnum.GAI_CHAT_MESSAGE.getId(), "id,sessionid,type,content_tag,runid,runstepid,createtime,config_tag,assistantid,skillid,skilltype,skillsrc,msgstatus", qFilter.toArray(), "id asc");

            List<RunStepMessage> runStepMessageList = new ArrayList<>();
            if (chatMessageDoArr != null && chatMessageDoArr.length > 0) {
                // Step ids are gathered first so all RunStep records load in one batch.
                Set<Long> runStepIdList = new HashSet<>(chatMessageDoArr.length);
                for (DynamicObject chatMessageDo : chatMessageDoArr) {
                    runStepIdList.add(chatMessageDo.getLong("runstepid"));
                }

                Map<Long,RunStep> idRunStepMap = RunService.getIdRunStepMap(runStepIdList);
                for (DynamicObject chatMessageDo : chatMessageDoArr) {
                    Long runStepId = chatMessageDo.getLong("runstepid");
                    RunStep runStep = idRunStepMap.get(runStepId);
                    // Step messages whose RunStep record is missing are skipped entirely.
                    if (runStep != null) {
                        String stepDetailsTag = runStep.getStepDetailsTag();
                        String thought = null;
                        // The thought is found in up to three places. Example: details
                        // "<tool_call>```json\n{\"thought\":\"x\"}```</tool_call>" give the tool
                        // call body, no think block, the fenced JSON object, and finally thought
                        // "x".
                        if (stepDetailsTag != null && stepDetailsTag.length() > 0) {
                            // 定义正则表达式模式
                            String text = null;
                            String toolRegex="<tool_call>(.*?)</tool_call>";
                            //使用 Pattern.DOTALL 标志，使 . 也能匹配换行符
                            Pattern toolPattern = Pattern.compile(toolRegex, Pattern.DOTALL);

                            // 创建 Matcher 对象
                            Matcher toolMatcher = toolPattern.matcher(stepDetailsTag);
                            // 查找匹配项
                            if (toolMatcher.find()) {
                                // 提取第一个捕获组内容
                                text = toolMatcher.group(1);

                            }else {text = stepDetailsTag;}
                            String thoughtRegex = "<think>(.*?)</think>";
                            Pattern thoughtPattern  = Pattern.compile(thoughtRegex, Pattern.DOTALL);
                            // The think block is searched in the tool call body when there is one,
                            // else in the whole details text.
                            Matcher thoughtMatcher = thoughtPattern.matcher(text);
                            if(thoughtMatcher.find()){
                                thought=thoughtMatcher.group(1);
                            }
                            // The lazy prefix and the whitespace skip the language tag line, so
                            // the group holds only the fenced body.
                            String regex = "```json.*?\\s+(.*?)```";

                            Pattern pattern = Pattern.compile(regex, Pattern.DOTALL);

                            // 创建 Matcher 对象
                            Matcher matcher = pattern.matcher(text);

                            // 查找匹配项
                            if (matcher.find()) {
                                // 提取第一个捕获组内容
                                text = matcher.group(1);

                            }else {text = stepDetailsTag;}

                            // Thought is taken from the think block first, then the "thought" key,
                            // then the "Thought" key. When the text is not a JSON object, thought stays as
                            // found in the think block, or null.
                            if (isValidJson(text) && JSON.parse(text) instanceof JSONObject) {
                                JSONObject json = JSONObject.parseObject(text);
                                //think 标签中没有取到 thought 时，再从 json 中取
                                if(thought==null){
                                    thought = json.getString("thought");
                                    if (thought == null) {
                                        thought = json.getString("Thought");
                                    }}

                            }


                        }

                        // Each step message gives one entry; its message is the stored content,
                        // not the parsed details.
                        RunStepMessage runStepMessage = new RunStepMessage();
                        String message = chatMessageDo.getString("content_tag");
                        runStepMessage.setMessage(message);
                        List<BaseAnnotation> annotationList = AnnotationService.parseMessageAnnotations(message);
                        runStepMessage.setAnnotations(annotationList);
                        runStepMessage.setStepStatus(runStep.getStepStatus());
                        runStepMessage.setMessageId(StrUtils.longAsString((Long) chatMessageDo.getPkValue()));
                        runStepMessage.setStream(Boolean.FALSE);
                        runStepMessage.setRunStepId(StrUtils.longAsString(runStepId));
                        runStepMessage.setStepType(runStep.getType());
                        // The type name becomes the part after the first "|" when there is one,
                        // while the detail name keeps the full type. Example: "a|b" gives type
                        // name "b" and detail name "a|b".
                        runStepMessage.setStepTypeName(runStep.getType());
                        runStepMessage.setStepDetailName(runStep.getType());
                        String[] typeNames = runStep.getType().split("\\|");
                        if (typeNames.length > 1) {
                            runStepMessage.setStepTypeName(typeNames[1]);
                        } else {
                            runStepMessage.setStepTypeName(runStep.getType());
                        }

                        runStepMessage.setCreateTime(KDDateFormatUtils.getDateTimeFormat().format(chatMessageDo.getDate("createtime")));
                        runStepMessage.setRunId(StrUtils.longAsString(chatMessageDo.getLong("runid")));
                        runStepMessage.setTaskId(runStepMessage.getRunId());
                        runStepMessage.setType(chatMessageDo.getLong("type"));

                        // A found thought adds an extra THOUGHT entry before the step entry; it
                        // shares the message id but gets a newly generated run step id.
                        if (thought != null) {
                            RunStepMessage stepMessage = new RunStepMessage();
                            stepMessage.setRunStepId(String.valueOf(ID.genLongId()));
                            stepMessage.setAnnotations(annotationList);
                            stepMessage.setStepStatus(runStep.getStepStatus());
                            stepMessage.setMessageId(StrUtils.longAsString((Long) chatMessageDo.getPkValue()));
                            stepMessage.setStream(Boolean.FALSE);
                            stepMessage.setStepType(runStep.getType());
                            stepMessage.setMessage(thought);
                            stepMessage.setStepTypeName(RunStepTypeEnum.THOUGHT.getName());
                            stepMessage.setCreateTime(KDDateFormatUtils.getDateTimeFormat().format(chatMessageDo.getDate("createtime")));
                            stepMessage.setRunId(StrUtils.longAsString(chatMessageDo.getLong("runid")));
                            stepMessage.setTaskId(stepMessage.getRunId());
                            runStepMessageList.add(stepMessage);
                        }


                        runStepMessageList.add(runStepMessage);
                    }
                }
            }
            // Entries are grouped by run id string, which matches the run id strings on the chat
            // DTOs.
            Map<String, List<RunStepMessage>> runIdRunStepMessageListMap = runStepMessageList.stream().collect(Collectors.groupingBy(RunStepMessage::getRunId));
            for (ChatMessageDTO chatMessageDTO : chatMessageDTOList) {
                List<RunStepMessage> list = runIdRunStepMessageListMap.get(chatMessageDTO.getRunId());
                // Only messages whose type value is 0 receive the list; runs with no step entries
                // give those messages a null list.
                if (chatMessageDTO.getType().longValue() == 0L) {
                    chatMessageDTO.setRunStepMessageList(list);
                }
            }
        }
        return chatMessageDTOList;
    }

    /**
     * True when fastjson parses the string as any JSON value, arrays and numbers included, which
     * is why the caller also checks for a JSONObject; only JSONException is caught, so other
     * exceptions still propagate.
     */
    public static boolean isValidJson(String jsonStr) {
        try {
            JSON.parse(jsonStr);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * Turns message records into DTOs in the given order; a null or empty array gives an empty
     * list.
     */
    private static List<ChatMessageDTO> transChatMessageDTOList(String chatSessionId, DynamicObject[] chatMessageDoArr) {
        int length = chatMessageDoArr != null ? chatMessageDoArr.length : 0;
        List<ChatMessageDTO> chatMessageDTOList = new ArrayList<>(length);

        if (chatMessageDoArr != null && chatMessageDoArr.length > 0) {
            for (DynamicObject chatMessageDo : chatMessageDoArr) {

                long messageId = (Long) chatMessageDo.getPkValue();
                long sessionId = chatMessageDo.getLong("sessionid");
                String contentTag = chatMessageDo.getString("content_tag");
                String configTag = chatMessageDo.getString("config_tag");
                ChatMessageDTO chatMessageDTO = new ChatMessageDTO();
                chatMessageDTO.setSessionId(StrUtils.longAsString(sessionId));
                chatMessageDTO.setMessageId(StrUtils.longAsString(messageId));
                chatMessageDTO.setMessage(contentTag);
                // The run id also becomes the task id, unless the message config holds a non-empty
                // taskId.
                String runId = StrUtils.longAsString(chatMessageDo.getLong("runid"));
                chatMessageDTO.setTaskId(runId);
                chatMessageDTO.setRunId(runId);
                chatMessageDTO.setRunStepId(StrUtils.longAsString(chatMessageDo.getLong("runstepid")));
                // Null when called from getChatMessageList.
                chatMessageDTO.setId(chatSessionId);
                chatMessageDTO.setAssistantId(StrUtils.longAsString(chatMessageDo.getLong("assistantid")));
                chatMessageDTO.setStream(false);
                chatMessageDTO.setThought(chatMessageDo.getString("thought_tag"));

                String runStatus = chatMessageDo.getString("msgstatus");
                // The message counts as cancelled only when its stored status equals the CANCELLED
                // id, ignoring case.
                chatMessageDTO.setCancelled(StringUtils.equalsIgnoreCase(runStatus, RunStepStatusEnum.CANCELLED.getId()));
                chatMessageDTO.setChatTraceId(chatMessageDo.getString("chattraceid"));

                Long skillId = chatMessageDo.getLong("skillid");
                // Only id and type are set; fillSkillInfo later swaps this stub for the loaded
                // skill.
                if (skillId != null && skillId > 0) {
                    String skillType = chatMessageDo.getString("skilltype");
                    Skill skill = new Skill();
                    skill.setId(String.valueOf(skillId));
                    Skill.Type type = Skill.getTypeByName(skillType);
                    skill.setType(type);
                    chatMessageDTO.setSkill(skill);
                }
                chatMessageDTO.setType(chatMessageDo.getLong("type"));


                List<BaseAnnotation> annotations = AnnotationService.parseMessageAnnotations(contentTag);
                chatMessageDTO.setAnnotations(annotations);

                if (StringUtils.isNotEmpty(configTag)) {
                    // Malformed config JSON makes fastjson throw out of the conversion.
                    JSONObject configJo = JSON.parseObject(configTag);
                    chatMessageDTO.setConfig(configJo);
                    String taskId = configJo.getString("taskId");
                    if (StringUtils.isNotEmpty(taskId)) {
                        chatMessageDTO.setTaskId(taskId);
                    }
                }

                Date createTime = chatMessageDo.getDate("createtime");
                if (createTime != null) {
                    chatMessageDTO.setCreateTime(KDDateFormatUtils.getDateTimeFormat().format(createTime));
                }

                chatMessageDTOList.add(chatMessageDTO);
            }

        }
        return chatMessageDTOList;
    }

    /**
     * Returns sessions for the given chat session ids; null or empty input returns an empty list
     * without querying.
     */
    public static List<ChatSessionDTO> getChatSessionList(List<String> chatSessionIdList) {
        List<ChatSessionDTO> chatSessionDTOList = new ArrayList<>(20);
        if (chatSessionIdList == null || chatSessionIdList.isEmpty()) {
            return chatSessionDTOList;
        }

        QFilter qFilter = new QFilter("chatsessionid", "in", chatSessionIdList);

        // A null order and a limit of -1 load every match, in no set order.
        DynamicObject[] chatSessionDoArr = BusinessDataServiceHelper.load(GaiFormIdEnum.GAI_CHAT_SESSION.getId(), "id,creator,assistantid,chatsessionid,name,createtime,modifytime,lastmessagetime,lastusermessage,clienttype,opusername,enablereportedit", qFilter.toArray(), null, -1);
        if (chatSessionDoArr != null) {
            for (DynamicObject chatSessionDo : chatSessionDoArr) {
                ChatSessionDTO chatSessionDTO = transChatSessionDTO(chatSessionDo);
                chatSessionDTOList.add(chatSessionDTO);
            }
        }
        return chatSessionDTOList;
    }

    /**
     * Returns the current user's enabled sessions, newest first by last message time, using
     * another session's id as the cursor.
     */
    public static PageResult<ChatSessionDTO> getChatSessionPage(ChatSessionPageQuery pageQuery, long assistantId) {
        RequestContext rc = RequestContext.get();

        String searchKey = pageQuery.getSearchKey();

        int pageSize = pageQuery.getPageSize();
        Long lastSessionId = pageQuery.getLasId();
        List<String> tagList = pageQuery.getTagList();

        PageResult<ChatSessionDTO> pageResult = new PageResult<>();
        QFilter qFilter = new QFilter("enable", "=", EnableEnum.YES.getKeyStr());
        if (assistantId > 0) {
            qFilter.and("assistantid", "=", assistantId);
        }

        // Only sessions created by the current request's user are listed.
        qFilter.and("creator", "=", rc.getCurrUserId());
        qFilter.and("lastmessagetime", "is not null", null);
        qFilter.and("name", "is not null", null);

        if (StringUtils.isNotEmpty(searchKey)) {
            qFilter.and("name", "like", "%"+searchKey+"%");
        }

        if (CollectionUtils.isNotEmpty(tagList)) {
            qFilter.and("tag", "in", tagList);
        }

        // The cursor session is loaded to read its last message time, and only sessions with a
        // strictly earlier time follow it.
        if (lastSessionId != null && lastSessionId > 0L) {
            DynamicObject lastSessionDo = BusinessDataServiceHelper.loadSingle(lastSessionId, GaiFormIdEnum.GAI_CHAT_SESSION.getId());
            qFilter.and("lastmessagetime", "<", lastSessionDo.getDate("lastmessagetime"));
        }

        // Same one-extra-row rule as getChatMessagePage. Example: size 10 loads 11; 11 rows set
        // hasMore and return the first 10.
        int loadPageSize = (pageSize == -1) ? pageSize : (pageSize+1);
        DynamicObject[] chatSessionDoArr = BusinessDataServiceHelper.load(GaiFormIdEnum.GAI_CHAT_SESSION.getId(), "id,creator,assistantid,chatsessionid,name,createtime,modifytime,lastmessagetime,lastusermessage,clienttype,opusername,tag,enablereportedit", qFilter.toArray(), String.format("%s desc", "lastmessagetime"), loadPageSize);
        if (chatSessionDoArr != null && chatSessionDoArr.length > 0) {
            List<ChatSessionDTO> chatSessionDTOList = new ArrayList<>(chatSessionDoArr.length);
            for (DynamicObject chatSessionDo : chatSessionDoArr) {
                ChatSessionDTO chatSessionDTO = transChatSessionDTO(chatSessionDo);
                chatSessionDTOList.add(chatSessionDTO);
            }

            if (pageSize != -1 && chatSessionDTOList.size() > pageSize) {
                pageResult.setHasMore(true);
                chatSessionDTOList = chatSessionDTOList.subList(0, chatSessionDTOList.size()-1);
            }
            pageResult.setList(chatSessionDTOList);
        }

        // Tag options are added only for positive assistant ids other than DEFAULT_ID.
        if (assistantId != AssistantService.DEFAULT_ID && assistantId > 0) {
            pageResult.setOptions(AssistantService.getChatSessionTag(assistantId));
        }

        return pageResult;
    }

    @NotNull
    public static ChatSessionDTO transChatSessionDTO(DynamicObject chatSessionDo) {
        ChatSessionDTO chatSessionDTO = new ChatSessionDTO();
        chatSessionDTO.setId(chatSessionDo.getString("chatsessionid"));
        chatSessionDTO.setAssistantId(StrUtils.longAsString(chatSessionDo.getLong("assistantid")));
        chatSessionDTO.setSessionId(StrUtils.longAsString((Long) chatSessionDo.getPkValue()));
        chatSessionDTO.setTitle(chatSessionDo.getString("name"));
        DynamicObject creatorDo = chatSessionDo.getDynamicObject("creator");
        // A session with no creator gets a user id built from 0.
        chatSessionDTO.setUserId(StrUtils.longAsString(creatorDo != null ? (Long) creatorDo.getPkValue() : 0L));
        chatSessionDTO.setClientType(chatSessionDo.getLong("clienttype"));
        chatSessionDTO.setOpUserName(chatSessionDo.getString("opusername"));

        Date createTime = chatSessionDo.getDate("createtime");
        Date modifyTime = chatSessionDo.getDate("modifytime");
        String lastUserMessage = chatSessionDo.getString("lastusermessage");
        chatSessionDTO.setLastUserMessage(lastUserMessage);
        Date lastMessageTime = chatSessionDo.getDate("lastmessagetime");
        // Each date is formatted only when present, so a missing value leaves the DTO field unset.
        if (lastMessageTime != null) {
            chatSessionDTO.setLastMessageTime(KDDateFormatUtils.getDateTimeFormat().format(lastMessageTime));
        }
        if (createTime != null) {
            chatSessionDTO.setCreateTime(KDDateFormatUtils.getDateTimeFormat().format(createTime));
        }
        if (modifyTime != null) {
            chatSessionDTO.setModifyTime(KDDateFormatUtils.getDateTimeFormat().format(modifyTime));
        }
        chatSessionDTO.setTag(chatSessionDo.getString("tag"));

        // 会话是否启用研读编辑
        chatSessionDTO.setEnableReportEdit(chatSessionDo.getBoolean("enablereportedit"));

        return chatSessionDTO;
    }

    /**
     * Records the user's feedback for a chat trace and returns the same feedback object, changed
     * in place.
     */
    public static Feedback reportUserFeedback(Context context, Feedback feedback) {
        // The feedback's id is set to the chat session id from the context.
        feedback.setId(context.getChatSessionId());


        // The user message of the trace supplies the trace id that goes into the event.
        Message message = MessageService.getAgentMessage(feedback.getChatTraceId(), ChatMessageTypeEnum.USER);

        // Any type other than TAP is reported as LIKE. Example: a feedback type equal to the TAP
        // id stays TAP; every other value becomes LIKE.
        IUserFeedbackService.create().reportUserFeedback(
                new UserFeedbackEventParams(context.getSlideenv(),
                    feedback.getChatTraceId(),
                    message.getTraceId(),
                    StringUtils.equalsIgnoreCase(String.valueOf(feedback.getType()), UserFeedbackTypeEnum.TAP.getId()) ? UserFeedbackTypeEnum.TAP.getId() : UserFeedbackTypeEnum.LIKE.getId(),
                    KDDateUtils.now().getTime(),
                    feedback.getContentType(),
                    feedback.getContent(),
                        feedback.getOpType()));


        return feedback;
    }

    /**
     * Builds a step log from the given values and saves it; the run id is stored as the log's
     * trace id.
     */
    public static void saveStepLog(String chatSessionId, Long runId, String stepInput, String thought, String stepOutput, Long userId, String stepType) {
        StepLog stepLog = new StepLog();
        stepLog.setChatSessionId(chatSessionId);
        stepLog.setTraceId(runId);
        stepLog.setThought(thought);
        stepLog.setStepInput(stepInput);
        stepLog.setStepOutput(stepOutput);
        stepLog.setUserId(userId);
        stepLog.setStepType(stepType);
        // The log's numeric session id is derived from the chat session id by TraceUtil.
        long sessionId = TraceUtil.handleAgentLogSessionId(chatSessionId);
        stepLog.setSessionId(sessionId);
        TraceLogService.saveStepLog(stepLog);
    }

    /**
     * True only for exactly one process with both the tool list and the repo list null; empty
     * lists do not count as null.
     */
    private static boolean shouldStartProcess(Agent agent) {
        return agent.getProcessList() != null && agent.getProcessList().size() == 1 &&
                agent.getToolList() == null && agent.getRepoList() == null;
    }

    /**
     * Starts an agent run for a user message: resets the cancel flag, reports an OK event, builds
     * the AgentMessage, caches agent info for the session, pushes waiting and returns the
     * handler's result.
     */
    public static Result startJavaAgentChat(Context context, Message userMessage, Map<String,String> inParaMap) {
        // Clears the flowCancelled entry from the session's flow cache before the run starts.
        FlowCacheData.clearCache(context.getChatSessionId(), "flowCancelled");
        //先置ok
        IUserFeedbackService.create().reportUserFeedback(new UserFeedbackEventParams(context.getSlideenv(),
                context.getChatTraceId(),
                context.getTraceId(),
                UserFeedbackTypeEnum.OK.getId(),
                KDDateUtils.now().getTime()));

        Skill currentSkill = context.getCurrentSkill();
        Long skillId = userMessage.getSkillId();
        // A current skill in the context with a positive id replaces the message's skill id.
        // Example: "77" uses agent 77; an empty id or "0" keeps the message's skill id.
        if (currentSkill != null && StringUtils.isNotEmpty(currentSkill.getId()) && Long.parseLong(currentSkill.getId()) > 0L) {
            skillId = Long.parseLong(currentSkill.getId());
        }
        Agent agent = AgentService.getAgent(skillId, true);
        AgentMessage agentMessage = new AgentMessage();
        String chatSessionId = context.getChatSessionId();
        agentMessage.setAgent(agent);
        String userInput = userMessage.getContentTag();
        agentMessage.setMessageId(userMessage.getMessageId());
        // A new id is generated up front for the assistant reply.
        agentMessage.setAssistantMessageId(ID.genLongId());
        agentMessage.setRetries(0);
        //REACT 模式非流式调用，FUNCTIONCALL 模式流式调用
        if (agent.getRoleMode().equals(RoleModeEnum.REACT.getId())) {
            // REACT input is prefixed with "Question: "; role modes other than REACT and
            // FUNCTIONCALL leave user input and stream unset.
            agentMessage.setUserInput("Question: "+userInput);
            agentMessage.setStream(false);
        }else if(agent.getRoleMode().equals(RoleModeEnum.FUNCTIONCALL.getId())){
            agentMessage.setUserInput(userInput);
            agentMessage.setStream(true);
        }
        // The raw input keeps the text without the prefix.
        agentMessage.setRawUserInput(userInput);
        agentMessage.setRunId(String.valueOf(userMessage.getRunId()));
        agentMessage.setChatSessionId(context.getChatSessionId());
        agentMessage.setRememberCount(agent.getRememberCount());
        agentMessage.setStartTime(System.currentTimeMillis());

        JSONObject agentInfo = new JSONObject();
        agentInfo.put("agentName", agent.getName());
        agentInfo.put("agentNumber", agent.getNumber());
        // The agent's name and number are cached under "agent", and its id as a string under the
        // session agent key.
        EngineCache.getAppCache(chatSessionId).put("agent", agentInfo);
        EngineCache.getAppCache(chatSessionId).put("_chat_session_agent_cache_", String.valueOf(agent.getAgentId()));
        // asTool defaults to false when the map is null or has no such entry.
        agentMessage.setAsTool(MapUtils.getBooleanValue(inParaMap, "asTool", false));

        // Waiting is pushed before the handler runs, using the run id set just above.
        PushMsgService.pushWaiting(context,0L,agentMessage.getRunId());

        return HandlerFactory.runHandler(context, agentMessage);
    }

    /**
     * Cancellation is recorded on the session's user message; pushUserOrAssistantMessage checks
     * MessageService.userMessageCancelled before each chunk.
     */
    public static void agentCancel(String chatSessionId, long runId) {
        MessageService.updateUserMessage2Cancelled(chatSessionId);

    }

    /**
     * Writes the currently cached Context into context_tag of the session named by the DTO's
     * session id and returns the DTO unchanged.
     */
    public static ChatSessionDTO updateChatSession(ChatSessionDTO chatSessionDTO, String chatSessionId) {
        Context context = FlowCacheData.getContext(chatSessionId);

        DynamicObjectType chatSessionType = EntityMetadataCache.getDataEntityType(GaiFormIdEnum.GAI_CHAT_SESSION.getId());
        // Only id and context_tag are set on the object passed to update.
        DynamicObject dynamicObject = new DynamicObject(chatSessionType);
        dynamicObject.set("id", Long.parseLong(chatSessionDTO.getSessionId()));
        dynamicObject.set("context_tag", JSON.toJSONString(context));
        SaveServiceHelper.update(dynamicObject);
        return chatSessionDTO;
    }

    /**
     * 回写会话的研读编辑字段（enablereportedit 布尔字段、可选的名称覆盖）
     */
    public static void updateChatSessionEnableReportEdit(Context context) {
        String chatSessionId = context.getChatSessionId();
        boolean enableReportEdit = context.isEnableReportEdit();

        // Loaded only to get the primary key for the update below.
        DynamicObject chatSessionDo = BusinessDataServiceHelper.loadSingle(
                GaiFormIdEnum.GAI_CHAT_SESSION.getId(), "id,chatsessionid",
                new QFilter("chatsessionid", "=", chatSessionId).toArray());
        if (chatSessionDo != null) {
            DynamicObjectType chatSessionType = EntityMetadataCache.getDataEntityType(GaiFormIdEnum.GAI_CHAT_SESSION.getId());
            DynamicObject updateDo = new DynamicObject(chatSessionType);
            updateDo.set("id", chatSessionDo.getPkValue());
            updateDo.set("enablereportedit", enableReportEdit);

            // With a null default, the name is written only when a report agent title was found.
            String resolvedName = resolveSessionName(context, null);
            if (StringUtils.isNotEmpty(resolvedName)) {
                updateDo.set("name", resolvedName);
            }

            SaveServiceHelper.update(updateDo);
        }
    }

    /**
     * 查询会话是否启用了研读编辑
     */
    public static boolean getChatSessionEnableReportEdit(String chatSessionId) {
        DynamicObject chatSessionDo = BusinessDataServiceHelper.loadSingle(
                GaiFormIdEnum.GAI_CHAT_SESSION.getId(), "id,enablereportedit",
                new QFilter("chatsessionid", "=", chatSessionId).toArray());
        if (chatSessionDo != null) {
            return chatSessionDo.getBoolean("enablereportedit");
        }
        return false;
    }

}
