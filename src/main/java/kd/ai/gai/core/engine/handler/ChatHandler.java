/*
 * Handles one user chat turn for an assistant and routes it either to a skill or to a routing LLM.
 * `process` resets per-turn state, recovers any pending ask-user continuation, carries MaaS trace
 * parameters over and records the user message. It then resumes a paused flow, starts an
 * explicitly chosen or sole skill, or sends a streaming prompt that lists the skills as positional
 * placeholders "aiagent1", "aiagent2" and so on. The LLM's answer returns through `callback`,
 * which buffers streamed chunks in per-session FlowCacheData keys until a placeholder is
 * recognized, then starts that skill or relays the text and stores it. The Context is written back
 * with putContext after each change, because `callback` reloads it by chat session id.
 */
package kd.ai.gai.core.engine.handler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.domain.dto.agent.Agent;
import kd.ai.gai.core.domain.dto.agent.Message;
import kd.ai.gai.core.domain.vo.Skill;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.EngineCache;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.IActionCallBack;
import kd.ai.gai.core.engine.IMessageHandler;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.json.FlowRuntimeParserConfig;
import kd.ai.gai.core.engine.message.AskUserCallbackMessage;
import kd.ai.gai.core.engine.message.ChatMessage;
import kd.ai.gai.core.engine.message.LLMMessage;
import kd.ai.gai.core.engine.message.StartFlowMessage;
import kd.ai.gai.core.engine.message.llmcallback.ChatCallbackMessage;
import kd.ai.gai.core.enuz.ChatMessageTypeEnum;
import kd.ai.gai.core.enuz.SkillSrcEnum;
import kd.ai.gai.core.enuz.agent.AgentTypeEnum;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.ai.gai.core.flow.runtime.FlowEngine;
import kd.ai.gai.core.flow.store.FlowPersistStore;
import kd.ai.gai.core.service.PushMsgService;
import kd.ai.gai.core.service.agent.AgentService;
import kd.ai.gai.core.service.agent.AgentServiceService;
import kd.ai.gai.core.service.agent.ChatService;
import kd.ai.gai.core.service.agent.MessageService;
import kd.ai.gai.core.service.agent.ReportGenAgentService;
import kd.ai.gai.core.trace.util.LogUtil;
import kd.ai.gai.core.trace.util.TraceUtil;
import kd.ai.gai.core.util.MaaSUtils;
import kd.ai.gai.core.util.StrUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.collections4.MapUtils;

/**
 * 中控启动类
 *
 */
public class ChatHandler implements IMessageHandler<ChatMessage>, IActionCallBack<ChatCallbackMessage> {

    private static final Log log = LogFactory.getLog(ChatHandler.class);

    /**
     * Per-session FlowCacheData keys for the routing stream. LLM_CT_RT holds answer text held back
     * while it may still be forming a placeholder, and LLM_CT_RT_THOUGHT is read as earlier
     * thought text. LLM_CT_END marks that a skill was already started. The two MESSAGE keys gather
     * answer and thought text for storage when the stream ends.
     */
    public static final String LLM_CT_RT = "LLM_CT_RT";
    public static final String LLM_CT_RT_THOUGHT = "LLM_CT_RT_THOUGHT";
    public static final String LLM_CT_END = "LLM_CT_END";
    public static final String LLM_CT_MESSAGE = "LLM_CT_MESSAGE";
    public static final String LLM_CT_THOUGHT_MESSAGE = "LLM_CT_THOUGHT_MESSAGE";

    /**
     * Steps run in a fixed order. The continuation is peeked first, to set the round id used for
     * the trace lookup. The user message is recorded before any early return. The continuation is
     * consumed only after that, so a turn that is only recorded (asTool, or needReply false)
     * leaves it pending.
     */
    @Override
    public Result process(Context context, ChatMessage chatMessage) {
        long st = System.currentTimeMillis();
        //清理取消标记
        FlowCacheData.clearCache(context.getChatSessionId(), "flowCancelled");
        RequestContext rc = RequestContext.get();
        // Each turn gets a new trace id. The chat trace id is taken from the request only when the
        // caller has not already set one.
        context.setTraceId(LogUtil.genTraceId());
        if(StringUtils.isEmpty(context.getChatTraceId())) {
            context.setChatTraceId(rc.getTraceId());
        }
        // Reset so that a round id is present only when a pending ask-user continuation supplies
        // it below.
        context.setRoundId(null);
        // 获取继续执行的回调消息
        String askUserCallbackMsg = FlowCacheData.getCache(context.getChatSessionId(), context.getChatSessionId() + "_ASK_USER");
        if (StringUtils.isBlank(askUserCallbackMsg)) {
            askUserCallbackMsg = FlowPersistStore.get(context.getChatSessionId(), context.getChatSessionId() + "_ASK_USER");
        }
        if (StringUtils.isNotEmpty(askUserCallbackMsg)) {
            log.info("ask user callback: {}", askUserCallbackMsg);
            AskUserCallbackMessage askUserCallbackMessage = JSONObject.parseObject(askUserCallbackMsg, AskUserCallbackMessage.class, new FlowRuntimeParserConfig());
            String assistantRoundId = askUserCallbackMessage.getAssistantRoundId();
            // The continuation's assistant round id becomes this turn's round id, and the context
            // is saved so later readers of the session see it.
            context.setRoundId(assistantRoundId);
            FlowCacheData.putContext(context.getChatSessionId(), context);
        }
        //如果存在父traceid，复制其父trace的sourceCode和场景信息；否则根据当前上下文初始化
        String lastContextTraceId = MaaSUtils.getFromContextTraceID(context.getRoundId());
        log.info("chatHandler chatsessionid:{},rounidid:{},lastContextTraceId:{}",context.getChatSessionId(),context.getRoundId(),lastContextTraceId);
        if(lastContextTraceId != null) {
            RequestContext currentContext = RequestContext.get();
            // Only sourceCode, sceneSessionId and scene are copied from the earlier trace's
            // maasParam into the cache entry keyed by the current request trace id; any other keys
            // are dropped. When the earlier entry is empty, the parameters are initialized from
            // this context instead.
            IAppCache sourceCache = EngineCache.getAppCache(EngineCache.getSourceCoceKey(lastContextTraceId));
            String traceCacheStr = sourceCache.get("maasParam", String.class);
            if(StringUtils.isNotEmpty(traceCacheStr)) {
                Map<String,String> newMap  = new HashMap<>();
                Map<String,String> cacheMap = JSON.parseObject(traceCacheStr, Map.class);
                newMap.put("sourceCode",cacheMap.get("sourceCode"));
                newMap.put("sceneSessionId",cacheMap.get("sceneSessionId"));
                newMap.put("scene",cacheMap.get("scene"));
                IAppCache newCache = EngineCache.getAppCache(EngineCache.getSourceCoceKey(currentContext.getTraceId()));
                newCache.put("maasParam",JSON.toJSONString(newMap));
            }else {
                MaaSUtils.MaaSContextInit(context);
            }
        }else {
            MaaSUtils.MaaSContextInit(context);
        }
        log.info("chatTraceId:{} monitorTraceId:{}",context.getChatTraceId(),rc.getTraceId());
        Message userMessage = null;
        // When an AGENT skill arrives with no input, a localized placeholder text is set so a user
        // message can still be recorded. The flag resets the input to null afterwards, so the
        // skill itself sees no input.
        Skill skill = getSkill(context, chatMessage);
        boolean userInputEmpty = false;
        if (skill != null){
            if (Skill.Type.AGENT == skill.getType() && StringUtils.isEmpty(chatMessage.getUserInput())) {
                chatMessage.setUserInput(ResManager.loadKDString("AI报告生成", "ChatHandler_2", "ai-gai-core"));
                userInputEmpty = true;
            }
        }
        FlowCacheData.putContext(context.getChatSessionId(), context);

        if (StringUtils.isNotEmpty(chatMessage.getUserInput())) {
            // The message is enabled only when it is not a tool call, a reply is wanted and the
            // context enables messages. For example, asTool=true gives NO whatever the other two
            // values are.
            boolean asTool = MapUtils.getBooleanValue(chatMessage.getInParaMap(), "asTool", false);
            boolean needReply = MapUtils.getBooleanValue(chatMessage.getInParaMap(), "needReply", true);
            EnableEnum enableEnum = (!asTool && needReply && context.enableMessage()) ? EnableEnum.YES : EnableEnum.NO;
            userMessage = MessageService.insertMessage(context.getChatSessionId(), chatMessage.getUserInput(), "",
                    null, skill, ChatMessageTypeEnum.USER, enableEnum);
            // Record-only turns push a waiting state tagged with the message's run id and return
            // OK without starting anything.
            if (!needReply || asTool) {
                PushMsgService.pushWaiting(context, 0L, userMessage.getRunId()+"");
                return new Result(Errors.OK);
            }
        }
        if (userInputEmpty) {
            chatMessage.setUserInput(null);
        }

        //获取需要继续执行的回调信息，启动流程
        String askUserCallbackMsgStr = FlowCacheData.getAndRemoveCache(context.getChatSessionId(), context.getChatSessionId() + "_ASK_USER");
        if (StringUtils.isNotEmpty(askUserCallbackMsgStr)) {
            log.info("ask user callback: {}", askUserCallbackMsgStr);
            AskUserCallbackMessage askUserCallbackMessage = JSONObject.parseObject(askUserCallbackMsgStr, AskUserCallbackMessage.class, new FlowRuntimeParserConfig());
            // The current chat message is attached as the user's answer, and the paused flow is
            // resumed on the new engine or the legacy handler chain.
            askUserCallbackMessage.setChatMessage(chatMessage);

            // 使用回调消息恢复流程执行
            try {
                if (AgentServiceService.isNewFlowEngine()) {
                    FlowEngine.signal(askUserCallbackMessage, askUserCallbackMessage, Errors.OK);
                } else {
                    HandlerFactory.callback(askUserCallbackMessage);
                }
                return new Result(Errors.OK);
            } catch (Exception e) {
                // A KDBizException keeps its own code and message; any other exception is wrapped
                // as a start-skill error. When the system property local_dev is "true", the pushed
                // message also carries the stack trace as JSON.
                ErrorCode errorCode = null;
                if (e instanceof KDBizException) {
                    String code = ((KDBizException) e).getErrorCode().getCode();
                    String message = e.getMessage();
                    errorCode = new ErrorCode(code, message);
                } else {
                    errorCode = Errors.startSkillError(e.getMessage());
                }
                log.error(e.getMessage(), e);
                if ("true".equals(System.getProperty("local_dev"))) {
                    PushMsgService.pushErrMsg(context, errorCode.getCode(), errorCode.getMessage() + "：" + JSONObject.toJSONString(e.getStackTrace()));
                } else {
                    PushMsgService.pushErrMsg(context, errorCode.getCode(), errorCode.getMessage());
                }
                return new Result(errorCode);
            }
        }

        // A skill chosen in the message, or the only configured skill, is started directly with
        // isUserSelected=true, so no skill-identified event is pushed.
        if (skill != null) {
            log.info("用户选择技能{},直接启动技能", chatMessage.getSkillId());
            return startSkill(context, skill, chatMessage.getUserInput(),
                    chatMessage.getInParaMap() == null ? new HashMap<>() : chatMessage.getInParaMap(),
                    true, userMessage);
        }
        // No skill is current while the routing LLM decides.
        context.setCurrentSkill(null);
        FlowCacheData.putContext(context.getChatSessionId(), context);
        // Checked only on the routing path, which guarantees the skill list used below is non-null
        // and non-empty.
        ErrorCode errorCode = verifyData(context, chatMessage);
        if (errorCode != null) {
            sendError(context, errorCode);
            return new Result(errorCode);
        }

        //清理中控流式缓存
        FlowCacheData.clearCache(context.getChatSessionId(), LLM_CT_RT);
        FlowCacheData.clearCache(context.getChatSessionId(), LLM_CT_END);
        FlowCacheData.clearCache(context.getChatSessionId(), LLM_CT_MESSAGE);
        FlowCacheData.clearCache(context.getChatSessionId(), LLM_CT_THOUGHT_MESSAGE);

        // Placeholder IDs depend on list position ("aiagent1" is index 0). matchSkill numbers them
        // the same way, so the session's skill list must keep its order until the callback
        // arrives.
        List<Skill> skillList = context.getSkillList();
        List<Map<String, String>> skillMapList = new ArrayList<>(skillList.size());

        for (int i = 0; i < skillList.size(); i++) {
            Map<String, String> skillMap = new HashMap<>();
            skillMap.put("ID", "aiagent" + (i + 1));
            String serviceDesc = skillList.get(i).getServiceDes();

            Map<String, String> serviceDescMLMap = skillList.get(i).getServiceDescML();
            // A non-blank localized description from getServiceDescML replaces the plain
            // serviceDes.
            String serviceDescML = LocaleString.fromMap(serviceDescMLMap).getLocaleValue();

            if (StringUtils.isNotBlank(serviceDescML)) {
                serviceDesc = serviceDescML;
            }

            skillMap.put("DESCRIPTION", serviceDesc);
            skillMapList.add(skillMap);
        }

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Map<String, String> paraMap = new HashMap<>();
        paraMap.put("NAME", context.getAssistant().getName());
        paraMap.put("PERSONA", context.getAssistant().getPersona());
        paraMap.put("SKILL_LIST", JSON.toJSONString(skillMapList));
        // The current time, formatted as yyyy-MM-dd HH:mm:ss, is given to the prompt as
        // ASSISTANT_CONTEXT.
        String assistantContext = ResManager.loadKDString("-当前时间: %1$s\n", "ChatHandler_0", "ai-gai-core", format.format(new Date()));
        paraMap.put("ASSISTANT_CONTEXT", assistantContext);

        // The callback message carries the session id, input, stored user message and parameters,
        // so `callback` can start the chosen skill without the original ChatMessage.
        ChatCallbackMessage callbackMessage = new ChatCallbackMessage();
        callbackMessage.setParseOutput(false);
        callbackMessage.setChatSessionId(context.getChatSessionId());
        callbackMessage.setUserInput(chatMessage.getUserInput());
        callbackMessage.setUserMessage(userMessage);

        callbackMessage.setInParaMap(chatMessage.getInParaMap());
        LLMMessage llmMessage = new LLMMessage();
        llmMessage.setCallbackMessage(callbackMessage);
        llmMessage.setUserInput(chatMessage.getUserInput());
        llmMessage.setPromptId(context.getAssistant().getPromptId());
        llmMessage.setStream(true);
        llmMessage.setParamMap(paraMap);
        llmMessage.setChatSessionId(context.getChatSessionId());
        // With OK the front end is told to wait on the returned task id. FAKE_OK pushes nothing,
        // and any other code is pushed as an error.
        Result result = HandlerFactory.runHandler(context, llmMessage);
        result.setCallback(true);
        if (result.getErrorCode().equals(Errors.OK)) {
            PushMsgService.pushWaiting(context, 0L, result.getTaskId());
        } else if (!result.getErrorCode().equals(Errors.FAKE_OK)) {
            sendError(context, result.getErrorCode());
        }

        log.info("central cost 1:{} ms", (System.currentTimeMillis() - st));
        return result;
    }

    /**
     * A non-zero skillId builds a stub Skill holding only id, type and USER source, and makes it
     * current. Otherwise a single configured skill is returned without being made current here,
     * which startSkill does later. Null means the LLM must route.
     */
    private Skill getSkill(Context context, ChatMessage chatMessage) {
        if (chatMessage.getSkillId() != 0) {
            Skill skill = new Skill();
            skill.setId(String.valueOf(chatMessage.getSkillId()));
            skill.setType(chatMessage.getSkillType());
            skill.setSkillSrc(SkillSrcEnum.USER);
            context.setCurrentSkill(skill);
            return skill;
        }
        List<Skill> skillList = context.getSkillList();
        if (skillList!=null && skillList.size() == 1) {
            return skillList.get(0);
        }
        return null;
    }

    /**
     * Checks run in order and the first failure wins. For example, an assistant with no skills and
     * prompt id 0 reports ASSISTANT_NO_FLOW.
     */
    private ErrorCode verifyData(Context context, ChatMessage chatMessage) {
        if (context.getAssistant() == null) {
            return Errors.getASSISTANT_NOT_INIT();
        }
        List<Skill> flowList = context.getSkillList();
        if (flowList == null || flowList.isEmpty()) {
            return Errors.getASSISTANT_NO_FLOW();
        }
        if (context.getAssistant().getPromptId() == 0) {
            return Errors.getASSISTANT_NO_PROMPT();
        }
        if (StringUtils.isEmpty(chatMessage.getUserInput())) {
            return Errors.noUserInputError();
        }
        return null;
    }

    /**
     * Logs the error and pushes it to the chat front end.
     */
    private void sendError(Context context, ErrorCode errorCode) {
        log.error("code: {} message: {}", errorCode.getCode(), errorCode.getMessage());
        PushMsgService.pushErrMsg(context, errorCode.getCode(), errorCode.getMessage());
    }

    /**
     * 收到llm返回，把要执行的技能作为新的请求发出
     *但是要回应前端，告诉他当前选中的技能是什么
     *
     */
    @Override
    public void callback(ChatCallbackMessage callbackMessage) {
        long st = System.currentTimeMillis();
        // The context is reloaded from the session cache because `callback` runs apart from
        // `process`. Without it nothing can be pushed, so the callback is dropped.
        Context context = FlowCacheData.getContext(callbackMessage.getChatSessionId());
        if (context == null) {
            log.error("chat session id [{}] , context is null", callbackMessage.getChatSessionId());
            return;
        }
        String errCode = callbackMessage.getErrCode();
        // Any code other than OK's, including null, takes the error path; the LLM log is saved on
        // both paths.
        if (!Errors.OK.getCode().equals(errCode)) {
            log.error("回调错误,{}", callbackMessage);
            PushMsgService.pushErrMsg(context, callbackMessage.getErrCode(), callbackMessage.getErrMsg());
            TraceUtil.saveIfStreamAsyncLLMLog(context,callbackMessage);
            return;
        }
        TraceUtil.saveIfStreamAsyncLLMLog(context,callbackMessage);
        List<Skill> skillList = context.getSkillList();
        log.info("所有技能列表：{}",JSONObject.toJSONString(skillList));
        // With no skills the text is only relayed.
        if (skillList == null || skillList.isEmpty()) {
            noSkill(context, callbackMessage);
            return;
        }
        if (callbackMessage.isStream()) {
            stream(context,callbackMessage);
        } else {
            noStream(context, callbackMessage);
        }
        log.info("central cost 2: {} ms stream llmValue:{}", (System.currentTimeMillis() - st),callbackMessage.getLlmValue());
    }

    /**
     * Buffers streamed answer text while it could still be the start of a placeholder. A full
     * match starts the skill and ends the stream; no match releases the buffered text to the user.
     */
    private void stream(Context context, ChatCallbackMessage callbackMessage) {
        List<Skill> flowList = context.getSkillList();
        // Once a skill has been started, any later chunks from the same stream are ignored.
        String endFlag = FlowCacheData.getCache(context.getChatSessionId(),LLM_CT_END);
        if(endFlag != null) {
            return;
        }
        // A chunk with neither answer nor thought text matters only when it ends the stream.
        if (StringUtils.isEmpty(callbackMessage.getLlmValue()) && StringUtils.isEmpty(callbackMessage.getLlmThink())) {
            if (callbackMessage.isEnd()) {
                streamEnd(context,callbackMessage);
            }
            return;
        }
        // Held-back text is put in front of the new chunk. For example, buffered "aia" plus chunk
        // "gent2" becomes "aiagent2", which matches fully.
        String llmValueOld = FlowCacheData.getCache(context.getChatSessionId(),LLM_CT_RT);
        String llmThinkOld = FlowCacheData.getCache(context.getChatSessionId(),LLM_CT_RT_THOUGHT);
        log.info("llmValueOld：{},llmThinkOld:{}",llmValueOld,llmThinkOld);
        String llmValue;
        if(llmValueOld == null) {
            llmValue = callbackMessage.getLlmValue();
        }else {
            llmValue = llmValueOld+callbackMessage.getLlmValue();
        }
        String llmThink;
        if(llmThinkOld == null) {
            llmThink = callbackMessage.getLlmThink();
        }else {
            llmThink = llmThinkOld+callbackMessage.getLlmThink();
        }
        log.info("llmValueNew：{},llmThinkNew:{}",llmValue,llmThink);
        // A null value means this chunk carries thought only and nothing is buffered. The thought
        // text is pushed, and its chunk is added to LLM_CT_THOUGHT_MESSAGE for storage at stream
        // end.
        if (llmValue == null) {
            if (StringUtils.isNotEmpty(llmThink)) {
                if (StringUtils.isNotEmpty(llmThink)) {
                    PushMsgService.pushStreamThinkChat(context, callbackMessage.getTaskId(), "0", callbackMessage.getSeqNo(), llmThink, false, callbackMessage.getSearchInfos());
                }
                String llmThinkMessageOld = FlowCacheData.getCache(context.getChatSessionId(),LLM_CT_THOUGHT_MESSAGE);
                if(llmThinkMessageOld != null) {
                    FlowCacheData.putCache(context.getChatSessionId(),LLM_CT_THOUGHT_MESSAGE,llmThinkMessageOld + callbackMessage.getLlmThink());
                }else {
                    FlowCacheData.putCache(context.getChatSessionId(),LLM_CT_THOUGHT_MESSAGE,callbackMessage.getLlmThink());
                }
            }
            return;
        }else {
            // Status 2 means a full placeholder, 1 a possible partial one, and -1 none; result[1]
            // holds the matched Skill only for status 2.
            Object[] result = matchSkill(flowList, llmValue);
            int matchStatus = (int) result[0];
            if (matchStatus == 2) {
                //匹配上了，直接执行技能
                FlowCacheData.putCache(context.getChatSessionId(),LLM_CT_END,"Y");
                PushMsgService.pushStreamDown(context, callbackMessage.getTaskId(), "0", callbackMessage.getLlmValue(), "", "0");
                Skill skill = (Skill) result[1];
                log.info("流式中控启动技能{}",skill.getId());
                startSkill(context, skill, callbackMessage.getUserInput(),
                        callbackMessage.getInParaMap() == null ? new HashMap<>() : callbackMessage.getInParaMap(),
                        false, callbackMessage.getUserMessage());
            } else {
                log.info("matchStatus != 2, llmValue:{}",llmValue);
                // Each chunk is added to the stored message even while it is held back from
                // display.
                String llmMessageOld = FlowCacheData.getCache(context.getChatSessionId(),LLM_CT_MESSAGE);
                if(llmMessageOld != null) {
                    FlowCacheData.putCache(context.getChatSessionId(),LLM_CT_MESSAGE,llmMessageOld + callbackMessage.getLlmValue());
                }else {
                    FlowCacheData.putCache(context.getChatSessionId(),LLM_CT_MESSAGE,callbackMessage.getLlmValue());
                }
                //没匹配上，需要回复出去，清空缓存
                if (matchStatus == -1) {
                    String message;
                    if(llmValueOld != null){
                        message = llmValue;
                        FlowCacheData.clearCache(context.getChatSessionId(), LLM_CT_RT);
                    }else {
                        message = callbackMessage.getLlmValue();
                    }
                    if(StringUtils.isNotEmpty(message)) {
                        PushMsgService.pushStreamChat(context, callbackMessage.getTaskId(), "0",
                                callbackMessage.getSeqNo(), message, false, callbackMessage.getSearchInfos());
                    }
                } else {
                    // On a partial match nothing is shown yet; the combined text waits for the
                    // next chunk.
                    FlowCacheData.putCache(context.getChatSessionId(),LLM_CT_RT,llmValue);
                }
                // At stream end with status 1, the final chunk had only been buffered, so it is
                // pushed before streamEnd stores the message.
                if (callbackMessage.isEnd()) {
                    if (matchStatus != -1 && StringUtils.isNotEmpty(callbackMessage.getLlmValue())) {
                        PushMsgService.pushStreamChat(context, callbackMessage.getTaskId(), "0",
                                callbackMessage.getSeqNo(), callbackMessage.getLlmValue(), false, callbackMessage.getSearchInfos());
                    }
                    streamEnd(context,callbackMessage);
                }
            }
            return;
        }
    }

    /**
     * Matching here looks for the skills' own ids inside the full answer, not for the aiagentN
     * placeholders. Without a match, the thought and answer are pushed and stored as an assistant
     * message. The waiting state is closed in both cases before any skill starts.
     */
    private void noStream(Context context, ChatCallbackMessage callbackMessage) {
        Skill skill = getSkillId(context, callbackMessage.getLlmValue());
        if (skill == null) {
            String llmThink = callbackMessage.getLlmThink();
            String llmValue = callbackMessage.getLlmValue();

            if (StringUtils.isNotEmpty(llmThink)) {
                PushMsgService.pushThinkChat(context, callbackMessage.getTaskId(), llmThink, callbackMessage.getSearchInfos());
            }
            if (StringUtils.isNotEmpty(llmValue)) {
                PushMsgService.pushChat(context, callbackMessage.getTaskId(), llmValue, callbackMessage.getSearchInfos());
            }
            MessageService.insertMessage(context.getChatSessionId(), callbackMessage.getLlmValue(), llmThink, null, null, ChatMessageTypeEnum.ASSISTANT, EnableEnum.YES);
        }
        PushMsgService.pushWaitingDone(context);
        if (skill == null) {
            return;
        }
        log.info("中控启动技能{}",skill.getId());
        startSkill(context, skill, callbackMessage.getUserInput(),
                callbackMessage.getInParaMap() == null ? new HashMap<>() : callbackMessage.getInParaMap(),
                false, callbackMessage.getUserMessage());
    }

    /**
     * Used when no skills exist. Streaming chunks pass straight through, and the final chunk, if
     * non-empty, is followed by streamEnd. Non-streaming callbacks push nothing here.
     */
    private void noSkill(Context context, ChatCallbackMessage callbackMessage) {
        if (callbackMessage.isStream() && !callbackMessage.isEnd()) {
            PushMsgService.pushStreamChat(context, callbackMessage.getTaskId(), "0",
                    callbackMessage.getSeqNo(), callbackMessage.getLlmValue(), false, callbackMessage.getSearchInfos());
        } else if (callbackMessage.isEnd() && callbackMessage.isStream()) {
            if (StringUtils.isNotEmpty(callbackMessage.getLlmValue())) {
                PushMsgService.pushStreamChat(context, callbackMessage.getTaskId(), "0", callbackMessage.getSeqNo(), callbackMessage.getLlmValue(), false, callbackMessage.getSearchInfos());
            }
            streamEnd(context, callbackMessage);
        }
    }

    /**
     * Stores the answer and thought gathered during the stream as one assistant message tied to
     * the current skill. It closes the stream with that message id and ends waiting. The cache
     * keys stay until the next routing turn clears them.
     */
    private void streamEnd(Context context, ChatCallbackMessage callbackMessage) {
        Message message = MessageService.insertMessage(context.getChatSessionId(), FlowCacheData.getCache(context.getChatSessionId(),
                LLM_CT_MESSAGE),FlowCacheData.getCache(context.getChatSessionId(),LLM_CT_THOUGHT_MESSAGE), null, context.getCurrentSkill(), ChatMessageTypeEnum.ASSISTANT, EnableEnum.YES);
        PushMsgService.pushStreamDown(context, callbackMessage.getTaskId(), "0", "", StrUtils.longAsString(message.getMessageId()), "0");
        PushMsgService.pushWaitingDone(context);
    }

    /**
     * Tries placeholders in list order and keeps the highest status seen, stopping at the first
     * full match. For example, with text "aiagent" every position gives status 1, so the result is
     * {1, null}.
     */
    public Object[] matchSkill(List<Skill> skillList, String llmValue) {
        int matchStatus = -1;
        Skill matchSkill = null;
        for (int i = 0; i < skillList.size(); i++) {
            Skill skill = skillList.get(i);
            log.info("matchSkill：{} - {}",llmValue, JSONObject.toJSONString(skill));
            int matchStatusTmp = match(llmValue, "aiagent" + (i + 1));
            if (matchStatusTmp > matchStatus) {
                matchStatus = matchStatusTmp;
            }
            if (matchStatus == 2) {
                matchSkill = skill;
                break;
            }
        }
        log.info("matchStatus：{} - matchSkill:{}",matchStatus, JSONObject.toJSONString(matchSkill));
        return new Object[]{matchStatus, matchSkill};
    }

    /**
     * Exact comparison only: equal strings give 2 and anything else gives -1.
     */
    public int matchIndex(String llmValue, String skillIndex) {
        if (StringUtils.equals(llmValue, skillIndex)) {
            return 2;
        }
        return -1;
    }

    /**
     * Finds the longest prefix of the id that occurs anywhere in the text. It counts as partial
     * only if the text ends with that prefix, so the rest may come in the next chunk. For "use
     * aiag" and "aiagent2", prefixes up to "aiag" occur but "aiage" does not, so matchIndex is 4,
     * and the text ends with "aiag", giving 1. For "aiag is" the result is -1.
     */
    public int match(String llmValue, String skillIdStr) {
        if (llmValue.contains(skillIdStr)) {
            return 2;
        }
        int matchIndex = -1;
        for (int i = 1; i <= skillIdStr.length(); i++) {
            if (llmValue.contains(skillIdStr.substring(0, i))) {
                matchIndex = i;
            } else {
                break;
            }
        }

        if (matchIndex == -1) {
            // When not even the first character occurs, a reply starting with ``` still counts as
            // partial and keeps being buffered.
            if (llmValue.startsWith("```")) {
                return 1;
            }
            return -1;
        }
        if (matchIndex == skillIdStr.length()) {
            return 2;
        }
        if (llmValue.endsWith(skillIdStr.substring(0, matchIndex))) {
            return 1;
        }
        return -1;
    }

    /**
     * Returns the first skill in list order whose id occurs as a substring of the text.
     */
    private Skill getSkillId(Context context, String llmValue) {
        List<Skill> skillList = context.getSkillList();
        if (skillList == null || skillList.isEmpty()) {
            return null;
        }
        for (Skill skill : skillList) {
            if (llmValue.contains(skill.getId())) {
                return skill;
            }
        }
        return null;
    }


    /**
     * Sets the skill's source, and tells the front end which skill was picked only when the LLM
     * chose it. The context is saved before starting, so later callbacks see the current skill and
     * the enableReportEdit flag (a missing value parses as false).
     */
    private Result startSkill(Context context, Skill skill, String userInput, Map<String, String> inParaMap, boolean isUserSelected, Message userMessage) {
        skill.setSkillSrc(isUserSelected ? SkillSrcEnum.USER : SkillSrcEnum.AUTO);
        if (!isUserSelected) {
            PushMsgService.pushIdentifySkill(context, skill.getId());
        }
        context.setCurrentSkill(skill);
        String enableReportEdit = inParaMap.get("enableReportEdit");
        context.setEnableReportEdit(Boolean.parseBoolean(enableReportEdit));
        FlowCacheData.putContext(context.getChatSessionId(), context);
        try {
            if (Skill.Type.PROCESS == skill.getType()) {
                return startProcess(context, skill, userInput, inParaMap);
            } else {
                // The skill id must parse as a long; failures land in the catch below and are
                // pushed as a start-skill error.
                Agent agent = AgentService.getAgent(Long.parseLong(skill.getId()), false);
                if (AgentTypeEnum.REPORT_GEN.getId().equalsIgnoreCase(agent.getType())) {
                    context.setReportGenAgentId(agent.getReportGenAgentId());
                    // 报告生成agent，代理流程agent调用
                    long reportGenProcessId = agent.getReportGenProcessId();
                    log.info("proxy exec reportGenProcessId:{}", reportGenProcessId);
                    skill.setId(String.valueOf(reportGenProcessId));// 覆盖成流程，直接代理调用
                    skill.setType(Skill.Type.PROCESS);
                    skill.setAgentType(agent.getType());
                    context.setCurrentSkill(skill);
                    FlowCacheData.putContext(context.getChatSessionId(), context);
                    Map<String, String> reportGenAgentInParams = ReportGenAgentService.getReportGenAgentInParams(agent.getReportGenAgentId());
                    inParaMap.putAll(reportGenAgentInParams);
                    return startProcess(context, skill, userInput, inParaMap);
                } else {
                    return ChatService.startJavaAgentChat(context, userMessage, inParaMap);
                }
            }
        } catch (Exception e) {
            // Same error mapping as when resuming a flow: business exceptions keep their code, and
            // others are wrapped.
            ErrorCode errorCode = null;
            if (e instanceof KDBizException) {
                String code = ((KDBizException) e).getErrorCode().getCode();
                String message = e.getMessage();
                errorCode = new ErrorCode(code, message);
            } else {
                errorCode = Errors.startSkillError(e.getMessage());
            }
            log.error(e.getMessage(), e);
            if ("true".equals(System.getProperty("local_dev"))) {
                PushMsgService.pushErrMsg(context, errorCode.getCode(), errorCode.getMessage() + "：" + JSONObject.toJSONString(e.getStackTrace()));
            } else {
                PushMsgService.pushErrMsg(context, errorCode.getCode(), errorCode.getMessage());
            }
            return new Result(errorCode);
        }

    }

    /**
     * Builds a start message from the numeric skill id, session, parameters and input. It hands
     * that message to the new flow engine or the legacy handler chain, whichever is active.
     */
    private Result startProcess(Context context, Skill skill, String userInput, Map<String, String> inParaMap) {
        StartFlowMessage startFlowMessage = new StartFlowMessage();
        startFlowMessage.setProcessId(Long.parseLong(skill.getId()));
        startFlowMessage.setChatSessionId(context.getChatSessionId());
        startFlowMessage.setInParams(inParaMap);
        startFlowMessage.setUserInput(userInput);
        if (AgentServiceService.isNewFlowEngine()) {
            return FlowEngine.startFlow(context, startFlowMessage);
        } else {
            return HandlerFactory.runHandler(context, startFlowMessage);
        }
    }
}
