/*
 * Connects flow nodes to an asynchronous large-language-model call. process turns an
 * LLMActionMessage into an LLMMessage that carries a prepared callback message, runs it through
 * HandlerFactory and marks the result as waiting for a callback. Four entry points receive the
 * replies: callback (old engine), promptNodeCallBack (new engine), doCallback (repository replies)
 * and doQueryEntityCallback. Each looks up the session Context in FlowCacheData and pushes
 * streamed think and answer chunks while isEnd is false. On the final callback it stores the
 * assistant reply, built from per-task stream buffers in EngineCache, and resumes the flow.
 * Citations become a PROCESS message and a chat-bottom panel whose superscript numbers continue
 * across the session through the cached supIndex counter, and failures become ErrorCodes sent to a
 * FlowErrorMessage handler or to FlowEngine.signal.
 */
package kd.ai.gai.core.engine.handler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.domain.dto.agent.Message;
import kd.ai.gai.core.domain.vo.ChunkData;
import kd.ai.gai.core.domain.vo.ContextData;
import kd.ai.gai.core.domain.vo.KnowledgeCitationData;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.EngineCache;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.IActionCallBack;
import kd.ai.gai.core.engine.IMessageHandler;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.message.FlowErrorMessage;
import kd.ai.gai.core.engine.message.LLMActionMessage;
import kd.ai.gai.core.engine.message.LLMMessage;
import kd.ai.gai.core.engine.message.QueryEntityCallbackMessage;
import kd.ai.gai.core.engine.message.RepoReplyCallbackMessage;
import kd.ai.gai.core.engine.message.llmcallback.LLMActionCallbackMessage;
import kd.ai.gai.core.engine.message.llmcallback.LLMParsedMessage;
import kd.ai.gai.core.enuz.AttType;
import kd.ai.gai.core.enuz.ChatMessageTypeEnum;
import kd.ai.gai.core.flow.chat.FlowMessageSystem;
import kd.ai.gai.core.flow.runtime.FlowEngine;
import kd.ai.gai.core.helper.KnowledgeCitationHelper;
import kd.ai.gai.core.service.ChunkService;
import kd.ai.gai.core.service.PushMsgService;
import kd.ai.gai.core.service.agent.AgentServiceService;
import kd.ai.gai.core.service.agent.MessageService;
import kd.ai.gai.core.trace.util.LogUtil;
import kd.ai.gai.core.trace.util.TraceUtil;
import kd.ai.gai.core.util.StrUtils;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.url.UrlService;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Serves both as the handler that starts an LLM action and as the receiver of its callback. The
 * static methods are entry points for other callback message types and repeat the same push, store
 * and resume steps.
 */
public class LLMActionHandler implements IMessageHandler<LLMActionMessage>, IActionCallBack<LLMActionCallbackMessage> {

    private static final Log log = LogFactory.getLog(LLMActionHandler.class);

    /**
     * Only prepares and dispatches the request; no model output is handled here. The returned
     * Result is flagged as a callback result, so the caller waits for callback instead of moving
     * on to the next node.
     */
    @Override
    public Result process(Context context, LLMActionMessage message) {

        // The callback message is filled before dispatch so the eventual reply carries the flow
        // id, node id, page id and session ids back. The callback uses them to find the Context
        // and to store node data. parseOutput is set to true on it.
        LLMActionCallbackMessage callbackMessage = new LLMActionCallbackMessage();
        callbackMessage.setParseOutput(true);
        callbackMessage.setFlowId(message.getFlowId());
        callbackMessage.setNodeId(message.getNodeId());
        callbackMessage.setPageId(context.getAssistantPageId());
        callbackMessage.setChatSessionId(context.getChatSessionId());
        callbackMessage.setGlobalSessionId(context.getGlobalSessionId());
        callbackMessage.setMergeLastMessageCard(message.isMergeLastMessageCard());

        // The LLM request embeds the callback message and copies the user input, prompt id,
        // repository ids, stream flag and parameters from the action message as they are.
        LLMMessage llmMessage = new LLMMessage();
        llmMessage.setCallbackMessage(callbackMessage);
        llmMessage.setUserInput(message.getUserInput());
        llmMessage.setPromptId(message.getPromptId());
        llmMessage.setRepoIdList(message.getRepoIdList());
        llmMessage.setStream(message.isStream());
        llmMessage.setParamMap(message.getParams());

        // Runs whichever handler HandlerFactory resolves for an LLMMessage within the same
        // Context, and reuses its Result as this handler's result.
        Result result = HandlerFactory.runHandler(context, llmMessage);

        result.setCallback(true);
        //等待异步回调
        return result;
    }


    /**
     * Old-engine callback, invoked for each streamed piece and once more with isEnd set. A
     * streaming callback that has not ended pushes chunks; an ended one stores output and calls
     * FlowNextHandler; a non-streaming callback that has not ended does nothing and returns. Any
     * error code other than OK takes the failure path.
     */
    @Override
    public void callback(LLMActionCallbackMessage callbackMessage)
    {
        log.info("搜索源信息： {}", callbackMessage.getSearchInfos());
        String chatSessionId = callbackMessage.getChatSessionId();
        // The Context is looked up by chat session id rather than carried in the message, so it
        // has to be present in FlowCacheData when the asynchronous reply arrives.
        Context context = FlowCacheData.getContext(chatSessionId);

        //消息推送推送
        String errCode = callbackMessage.getErrCode();
        // Only an error code equal to Errors.OK counts as success; an empty code and every other
        // code fall through to the failure handling below.
        if (!StringUtils.isEmpty(errCode) && errCode.equals(Errors.OK.getCode())) {
            String llmValue = callbackMessage.getLlmValue();
            String llmThink = callbackMessage.getLlmThink();
            // Intermediate streaming callback: think text and answer text are pushed as separate
            // stream chunks with the same task id and sequence number, each only when non-empty.
            if (callbackMessage.isStream() && !callbackMessage.isEnd()) {
                if(StringUtils.isNotEmpty(llmThink)){
                    PushMsgService.pushStreamThinkChat(context, callbackMessage.getTaskId(), callbackMessage.getFlowId() + "", callbackMessage.getSeqNo(), llmThink, callbackMessage.isMergeLastMessageCard(), callbackMessage.getSearchInfos());
                }
                if (StringUtils.isNotEmpty(llmValue)) {
                    PushMsgService.pushStreamChat(context, callbackMessage.getTaskId(), callbackMessage.getFlowId() + "", callbackMessage.getSeqNo(), llmValue, callbackMessage.isMergeLastMessageCard(), callbackMessage.getSearchInfos());
                }
                // 保存流式回调信息，流程模式
                TraceUtil.saveIfStreamAsyncLLMLog(context, callbackMessage);
            } else if (callbackMessage.isEnd()) {
                //插入最后的正常回复
                if (callbackMessage.isStream()) {
                    // A final streaming callback can still carry the last piece of text, so it is
                    // pushed before the full reply is stored.
                    if (StringUtils.isNotEmpty(llmValue)) {
                        PushMsgService.pushStreamChat(context, callbackMessage.getTaskId(), callbackMessage.getFlowId() + "", callbackMessage.getSeqNo(), llmValue, callbackMessage.isMergeLastMessageCard(), callbackMessage.getSearchInfos());
                    }
                    context.getSlideenv();
                    // Tags stored with the message: replaceLast is false, and concatLast follows
                    // the action's mergeLastMessageCard flag.
                    Map<String, Object> tagMap = new HashMap<>(3);
                    tagMap.put("replaceLast", false);
                    tagMap.put("concatLast", callbackMessage.isMergeLastMessageCard());

                    // The reply text is read from the session's local cache under keys built from
                    // the task id; for example, task id 42 gives "streamBuffer42" and
                    // "streamThinkBuffer42".
                    LocalMemoryCache appCache = EngineCache.getLocalCache(chatSessionId);
                    String taskId = callbackMessage.getTaskId();
                    String msgContent = (String) appCache.get("streamBuffer" + taskId);
                    msgContent = (msgContent == null ? "" : msgContent);
                    // A missing buffer or a null final value counts as empty, so the stored text
                    // is the buffer followed by the last chunk; for example, buffer "Hel" and
                    // llmValue "lo" give "Hello".
                    msgContent = msgContent + (llmValue == null ? "" : llmValue);

                    String think = (String) appCache.get("streamThinkBuffer" + taskId);
                    think = think == null ? "" : think;

                    // The assistant message is inserted first because its id is needed to close
                    // the stream in the next call; only the final chunk text goes to
                    // pushStreamDown.
                    Message message = MessageService.insertMessage(context.getChatSessionId(), msgContent, think, JSON.toJSONString(tagMap), context.getCurrentSkill(), ChatMessageTypeEnum.ASSISTANT, context.messageIsEnable());
                    PushMsgService.pushStreamDown(context, callbackMessage.getTaskId(), callbackMessage.getFlowId() + "", llmValue, StrUtils.longAsString(message.getMessageId()),"0");

                    List<KnowledgeCitationData> citationInfos = callbackMessage.getCitationInfos();
                    // Citations are rendered only when the list is non-empty. isFlowEngine is
                    // passed as true, so sendChatBottomMsg routes through the flow message pusher
                    // and skips the panel when the flow id string is not numeric.
                    sendChatBottomMsg(context, null, callbackMessage.getPageId(), context.getRootPageId(), context.getGlobalSessionId(), callbackMessage.getChatSessionId(), callbackMessage.getTaskId(), callbackMessage.getFlowId() + "", true, ResManager.loadKDString("参考文件", "LLMActionHandler_1", "ai-gai-core"), citationInfos);
                }

                //记录节点返回日志
                if (callbackMessage.getJsonValue() == null || callbackMessage.getJsonValue().isEmpty()) {
                    // When no JSON value came back, node output is a map holding prompt_output,
                    // reasoning_output (only when think text exists) and reference_output (the
                    // citations serialized to JSON). Otherwise the JSON value itself becomes the
                    // node's data.
                    Map<String, String> data = new HashMap<>();
                    data.put("prompt_output", llmValue);
                    if (StringUtils.isNotEmpty(llmThink)){
                        data.put("reasoning_output", llmThink);
                    }
                    data.put("reference_output", JSONObject.toJSONString(callbackMessage.getCitationInfos()));
                    FlowCacheData.setFlowNodeData(callbackMessage.getChatSessionId(), callbackMessage.getFlowId(), callbackMessage.getNodeId(), data);
                } else {
                    FlowCacheData.setFlowNodeData(callbackMessage.getChatSessionId(), callbackMessage.getFlowId(), callbackMessage.getNodeId(), callbackMessage.getJsonValue());
                }

                // 保存流式回调信息，流程模式
                TraceUtil.saveIfStreamAsyncLLMLog(context, callbackMessage);
                // Node data and the trace are saved before FlowNextHandler.callBack, so the next
                // step of the flow can read this node's output.
                FlowNextHandler.callBack(callbackMessage);
            }
            // Reached after every OK callback, including a non-streaming one that has not ended,
            // so success never reaches the failure handling below.
            return;
        }
        // An empty error code is replaced with the generic LLM error code, so the ErrorCode built
        // below always has a code.
        errCode = StringUtils.isEmpty(errCode) ? Errors.getLLM_ERROR().getCode() : errCode;
        //异步回调出现异常，执行失败流程
        log.error("回调错误", callbackMessage);
        FlowErrorMessage message = new FlowErrorMessage();
        String errMsg = callbackMessage.getErrMsg();
        // For MESSAGE_REPLACE_OK the callback's own error message is kept as it is; every other
        // code wraps it in the localized large-model error text.
        if (!errCode.equals(Errors.MESSAGE_REPLACE_OK.getCode())) {
            errMsg = ResManager.loadKDString("大语言模型出错：%1$s", "LLMActionHandler_0", "ai-gai-core", callbackMessage.getErrMsg());
        }
        message.setErrorCode(new ErrorCode(errCode, errMsg));
        message.setFlowId(callbackMessage.getFlowId());
        message.setChatSessionId(callbackMessage.getChatSessionId());
        // The failure goes to the FlowErrorMessage handler with the Context looked up again for
        // the same session, and the trace is saved afterwards.
        HandlerFactory.runHandler(FlowCacheData.getContext(callbackMessage.getChatSessionId()),message);
        TraceUtil.saveIfStreamAsyncLLMLog(context, callbackMessage);

    }

    /**
     * 新引擎
     *
     * @param callbackMessage
     */
    public static void promptNodeCallBack(LLMActionCallbackMessage callbackMessage) {
        // New-engine counterpart of callback. Pushes go through the FlowMessageSystem pusher for
        // this session and flow, and nothing reaches the user when isShowMessage is false. A
        // non-streaming final reply is stored and pushed as a normal message. No node data is
        // written here, and the flow resumes through signalFlow instead of FlowNextHandler.
        log.info("新引擎搜索源信息： {}", callbackMessage.getSearchInfos());
        String chatSessionId = callbackMessage.getChatSessionId();
        long flowId = callbackMessage.getFlowId();
        Context context = FlowCacheData.getContext(chatSessionId);

        //消息推送推送
        String errCode = callbackMessage.getErrCode();
        if (!StringUtils.isEmpty(errCode) && errCode.equals(Errors.OK.getCode())) {
            boolean isStream = callbackMessage.isStream();
            boolean isShowMessage = callbackMessage.isShowMessage();
            String llmValue = callbackMessage.getLlmValue();
            String llmThink = callbackMessage.getLlmThink();
            // Streaming chunks are saved to the trace even when isShowMessage is false; only the
            // pushes depend on that flag.
            if (isStream && !callbackMessage.isEnd()) {
                if (StringUtils.isNotEmpty(llmThink) && isShowMessage) {
                    FlowMessageSystem.getFlowMessagePusher(chatSessionId, flowId).pushStreamThinkChat(context, callbackMessage.getTaskId(), callbackMessage.getFlowId() + "", callbackMessage.getSeqNo(), llmThink, callbackMessage.isMergeLastMessageCard(), callbackMessage.getSearchInfos());
                }
                if (StringUtils.isNotEmpty(llmValue) && isShowMessage) {
                    FlowMessageSystem.getFlowMessagePusher(chatSessionId, flowId).pushStreamChat(context, callbackMessage.getTaskId(), callbackMessage.getFlowId() + "", callbackMessage.getSeqNo(), llmValue, callbackMessage.isMergeLastMessageCard(), callbackMessage.getSearchInfos());
                }
                // 保存流式回调信息，流程模式
                TraceUtil.saveIfStreamAsyncLLMLog(context, callbackMessage);
            } else if (callbackMessage.isEnd()) {
                //插入最后的正常回复
                if (isStream && isShowMessage) {
                    // The last streamed piece is pushed before the full reply is assembled from
                    // the buffers.
                    if (StringUtils.isNotEmpty(llmValue)) {
                        FlowMessageSystem.getFlowMessagePusher(chatSessionId, flowId).pushStreamChat(context, callbackMessage.getTaskId(), callbackMessage.getFlowId() + "", callbackMessage.getSeqNo(), llmValue, callbackMessage.isMergeLastMessageCard(), callbackMessage.getSearchInfos());
                    }
                    context.getSlideenv();
                    Map<String, Object> tagMap = new HashMap<>(3);
                    tagMap.put("replaceLast", false);
                    tagMap.put("concatLast", callbackMessage.isMergeLastMessageCard());

                    LocalMemoryCache appCache = EngineCache.getLocalCache(chatSessionId);
                    String msgContent = (String) appCache.get("streamBuffer" + callbackMessage.getTaskId());
                    msgContent = (msgContent == null ? "" : msgContent);
                    msgContent = msgContent + (llmValue == null ? "" : llmValue);

                    String thinkContent = (String) appCache.get("streamThinkBuffer" + callbackMessage.getTaskId());
                    thinkContent = thinkContent == null ? "" : thinkContent;

                    // These are copied into effectively final locals because the lambda below
                    // captures them, and msgContent and thinkContent are reassigned above.
                    String msgThinkContent = thinkContent;
                    String messageContent = msgContent;
                    // Storing the message and closing the stream are wrapped in a callback handed
                    // to the pusher, so they run when the pusher invokes it; the message id sent
                    // with pushStreamDown comes from the row inserted inside it.
                    FlowMessageSystem.getFlowMessagePusher(chatSessionId, flowId).pushStreamDown(() -> {
                        Message message = MessageService.insertMessage(context.getChatSessionId(), messageContent, msgThinkContent, JSON.toJSONString(tagMap), context.getCurrentSkill(), ChatMessageTypeEnum.ASSISTANT, context.messageIsEnable());
                        PushMsgService.pushStreamDown(context, callbackMessage.getTaskId(), callbackMessage.getFlowId() + "", llmValue, StrUtils.longAsString(message.getMessageId()), "0");
                    });


                    List<KnowledgeCitationData> citationInfos = callbackMessage.getCitationInfos();
                    // The citation panel goes through the same pusher path, because isFlowEngine
                    // is true.
                    sendChatBottomMsg(context, null, callbackMessage.getPageId(), context.getRootPageId(), context.getGlobalSessionId(), callbackMessage.getChatSessionId(), callbackMessage.getTaskId(), callbackMessage.getFlowId() + "", true, ResManager.loadKDString("参考文件", "LLMActionHandler_1", "ai-gai-core"), citationInfos);
                } else if (isShowMessage) {
                    // A non-streaming reply is stored with the final value and think text
                    // directly, without the stream buffers. Think and answer are then pushed as
                    // whole messages, each only when non-empty.
                    Map<String, Object> tagMap = new HashMap<>(3);
                    tagMap.put("replaceLast", false);
                    tagMap.put("concatLast", callbackMessage.isMergeLastMessageCard());
                    FlowMessageSystem.getFlowMessagePusher(chatSessionId, flowId).pushNormalMessage(() -> {
                        MessageService.insertMessage(chatSessionId, llmValue, llmThink, JSON.toJSONString(tagMap), context.getCurrentSkill(), ChatMessageTypeEnum.ASSISTANT, context.messageIsEnable());
                        if (StringUtils.isNotEmpty(llmThink)) {
                            PushMsgService.pushThinkChat(context, callbackMessage.getTaskId(), llmThink, callbackMessage.getSearchInfos());
                        }
                        if (StringUtils.isNotEmpty(llmValue)) {
                            PushMsgService.pushChat(context, callbackMessage.getTaskId(), String.valueOf(callbackMessage.getFlowId()), llmValue, callbackMessage.isMergeLastMessageCard(), callbackMessage.getSearchInfos());
                        }
                    });
                }

                // 保存流式回调信息，流程模式
                TraceUtil.saveIfStreamAsyncLLMLog(context, callbackMessage);
                // The flow is resumed with OK after the trace is saved, for every ended OK
                // callback, whether or not anything was shown.
                signalFlow(callbackMessage, Errors.OK);
            }
            return;
        }
        // An empty error code falls back to the generic LLM error code.
        errCode = StringUtils.isEmpty(errCode) ? Errors.getLLM_ERROR().getCode() : errCode;
        //异步回调出现异常，执行失败流程
        log.error("回调错误", callbackMessage);
        String taskId = callbackMessage.getTaskId();

        String errMsg = callbackMessage.getErrMsg();
        if (!errCode.equals(Errors.MESSAGE_REPLACE_OK.getCode())) {
            errMsg = ResManager.loadKDString("大语言模型出错：%1$s", "LLMActionHandler_0", "ai-gai-core", callbackMessage.getErrMsg());
        }
        // One trace id is shared by the failures of a task. If "llmTaskTraceId" plus the task id
        // has no value in the task's app cache, a new id comes from LogUtil.genTraceId; otherwise
        // the cached value is parsed. The id is then written back, so a later read of the same key
        // finds it.
        String trace = EngineCache.getAppCache(taskId).get("llmTaskTraceId" + taskId, String.class);
        long traceId;
        if (StringUtils.isEmpty(trace)) {
            traceId = LogUtil.genTraceId();
        } else {
            traceId = Long.parseLong(trace);
        }
        // 缓存traceId，用来关联一次任务中生成的多个traceId
        EngineCache.getAppCache(taskId).put("llmTaskTraceId" + taskId, String.valueOf(traceId));
        TraceUtil.saveIfStreamAsyncLLMLog(context, callbackMessage);
        // The error text signalled to the flow is the PROCESS_ERROR template formatted with the
        // trace id, not the model's own message; for example, trace id 123 is put into that
        // template.
        String errorMsg = String.format(GaiErrorCode.PROCESS_ERROR.getMsg(), traceId);
        signalFlow(callbackMessage, new ErrorCode(errCode, errorMsg));


    }

    /**
     * Callback for repository replies, serving both engines: AgentServiceService.isNewFlowEngine
     * chooses between signalFlow and the FlowNextHandler / FlowErrorMessage path. Streaming chunks
     * are pushed only when isShowMessage is true, the merge-last-card flag is passed as false
     * everywhere, and the error text is always the wrapped large-model message.
     */
    public static void doCallback(RepoReplyCallbackMessage callbackMessage) {
        String chatSessionId = callbackMessage.getChatSessionId();
        long flowId = callbackMessage.getFlowId();
        Context context = FlowCacheData.getContext(chatSessionId);

        //消息推送推送
        String errCode = callbackMessage.getErrCode();
        if (!StringUtils.isEmpty(errCode) && errCode.equals(Errors.OK.getCode())) {
            String llmValue = callbackMessage.getLlmValue();
            String llmThink = callbackMessage.getLlmThink();
            // A streaming callback that has not ended and has isShowMessage false matches neither
            // branch, so it is neither pushed nor traced.
            if (callbackMessage.isStream() && !callbackMessage.isEnd() && callbackMessage.isShowMessage()) {
                if (StringUtils.isNotEmpty(llmThink)) {
                    FlowMessageSystem.getFlowMessagePusher(chatSessionId, flowId).pushStreamThinkChat(context, callbackMessage.getTaskId(), callbackMessage.getFlowId() + "", callbackMessage.getSeqNo(), llmThink, false, callbackMessage.getSearchInfos());
                }
                if (StringUtils.isNotEmpty(llmValue)) {
                    FlowMessageSystem.getFlowMessagePusher(chatSessionId, flowId).pushStreamChat(context, callbackMessage.getTaskId(), callbackMessage.getFlowId() + "", callbackMessage.getSeqNo(), llmValue, false, callbackMessage.getSearchInfos());
                }
                // 保存流式回调信息，流程模式
                TraceUtil.saveIfStreamAsyncLLMLog(context, callbackMessage);
            } else if (callbackMessage.isEnd()) {
                //插入最后的正常回复

                if (callbackMessage.isStream() && callbackMessage.isShowMessage()) {
                    // The final streamed piece is pushed before the buffered reply is stored
                    // through the pusher callback.
                    if (StringUtils.isNotEmpty(llmValue)) {
                        FlowMessageSystem.getFlowMessagePusher(chatSessionId, flowId).pushStreamChat(context, callbackMessage.getTaskId(), callbackMessage.getFlowId() + "", callbackMessage.getSeqNo(), llmValue, false, callbackMessage.getSearchInfos());
                    }
                    context.getSlideenv();
                    Map<String, Object> tagMap = new HashMap<>(3);
                    tagMap.put("replaceLast", false);
                    tagMap.put("concatLast", false);

                    LocalMemoryCache appCache = EngineCache.getLocalCache(chatSessionId);
                    String msgContent = (String) appCache.get("streamBuffer" + callbackMessage.getTaskId());
                    msgContent = (msgContent == null ? "" : msgContent);
                    msgContent = msgContent + (llmValue == null ? "" : llmValue);

                    String think = (String) appCache.get("streamThinkBuffer" + callbackMessage.getTaskId());
                    think = think == null ? "" : think;

                    String messageContent = msgContent;
                    String msgThinkContent = think;
                    FlowMessageSystem.getFlowMessagePusher(chatSessionId, flowId).pushStreamDown(() -> {
                        Message insertedMessage = MessageService.insertMessage(context.getChatSessionId(), messageContent, msgThinkContent, JSON.toJSONString(tagMap), context.getCurrentSkill(), ChatMessageTypeEnum.ASSISTANT, context.messageIsEnable());
                        PushMsgService.pushStreamDown(context, callbackMessage.getTaskId(), callbackMessage.getFlowId() + "", llmValue, StrUtils.longAsString(insertedMessage.getMessageId()), "0");
                    });


                    List<KnowledgeCitationData> citationInfos = callbackMessage.getCitationInfos();
                    sendChatBottomMsg(context, null, callbackMessage.getPageId(), context.getRootPageId(), context.getGlobalSessionId(), callbackMessage.getChatSessionId(), callbackMessage.getTaskId(), callbackMessage.getFlowId() + "", true, ResManager.loadKDString("参考文件", "LLMActionHandler_1", "ai-gai-core"), citationInfos);
                }

                //记录节点返回日志
                if (callbackMessage.getJsonValue() != null && !callbackMessage.getJsonValue().isEmpty()) {
                    FlowCacheData.setFlowNodeData(callbackMessage.getChatSessionId(), callbackMessage.getFlowId(), callbackMessage.getNodeId(), callbackMessage.getJsonValue());
                }

                // 保存流式回调信息，流程模式
                TraceUtil.saveIfStreamAsyncLLMLog(context, callbackMessage);
                if (AgentServiceService.isNewFlowEngine()) {
                    signalFlow(callbackMessage, Errors.OK);
                } else {
                    // On the old engine the flow output map is then stored as node data as well.
                    // The cast is unchecked, so its value types are not verified when it runs.
                    Map<String, String> data = (Map<String, String>) callbackMessage.getFlowOutput();
                    FlowCacheData.setFlowNodeData(callbackMessage.getChatSessionId(), callbackMessage.getFlowId(), callbackMessage.getNodeId(), data);
                    FlowNextHandler.callBack(callbackMessage);
                }
            }
            return;
        }
        errCode = StringUtils.isEmpty(errCode) ? Errors.getLLM_ERROR().getCode() : errCode;
        //异步回调出现异常，执行失败流程
        log.error("回调错误", callbackMessage);
        // The error text is always wrapped in the large-model message here; unlike callback, there
        // is no exception for MESSAGE_REPLACE_OK.
        ErrorCode llmErrorCode = new ErrorCode(errCode, ResManager.loadKDString("大语言模型出错：%1$s", "LLMActionHandler_0", "ai-gai-core", callbackMessage.getErrMsg()));
        TraceUtil.saveIfStreamAsyncLLMLog(context, callbackMessage);
        if (AgentServiceService.isNewFlowEngine()) {
            signalFlow(callbackMessage, llmErrorCode);
        } else {
            FlowErrorMessage message = new FlowErrorMessage();
            message.setErrorCode(llmErrorCode);
            message.setFlowId(callbackMessage.getFlowId());
            message.setChatSessionId(callbackMessage.getChatSessionId());
            HandlerFactory.runHandler(FlowCacheData.getContext(callbackMessage.getChatSessionId()), message);
        }
    }

    /**
     * Shorthand that passes isFlowEngine as false, so the PROCESS message is inserted and the
     * panel pushed directly within this call.
     */
    public static void sendChatBottomMsg(Context context, String key, String pageId, String rootPageId, String globalSessionId, String chatSessionId, String taskId, String flowId, String title, List<KnowledgeCitationData> knowledgeCitationData) {
        sendChatBottomMsg(context, key, pageId, rootPageId, globalSessionId, chatSessionId, taskId, flowId, false, title, knowledgeCitationData);
    }

    /**
     * Turns citations into a PROCESS message, whose text is a run of [gairepodoc] tags, and a
     * ContextData panel of items. Chunk texts are fetched in one batch, superscripts are numbered
     * from the session's supIndex, and resetSupIndex then advances supIndex by the number of
     * superscripts.
     */
    public static void sendChatBottomMsg(Context context, String key, String pageId, String rootPageId, String globalSessionId, String chatSessionId, String taskId, String flowId, boolean isFlowEngine, String title, List<KnowledgeCitationData> knowledgeCitationData) {
        // Null or empty citations produce no message, no push and no change to supIndex.
        if (knowledgeCitationData == null || knowledgeCitationData.isEmpty()) {
            return;
        }
        StringBuilder logMsgBuilder = new StringBuilder();
        List<Long> citationChunkIds = new ArrayList<>();
        // The first pass gathers every cited chunk id from every citation, whatever its source, so
        // ChunkService is called once. Each citation's chunk item list has to be non-null because
        // isEmpty is called on it.
        for (KnowledgeCitationData citationData : knowledgeCitationData) {
            List<KnowledgeCitationData.ChunkItem> chunkItems = citationData.getChunkItems();
            if (!chunkItems.isEmpty()) {
                for (KnowledgeCitationData.ChunkItem chunkItem : chunkItems) {
                    Long chunkId = chunkItem.getChunkId();
                    citationChunkIds.add(chunkId);
                }
            }
        }
        // Chunks are fetched through a task-level cache named "needcachedKnowledge", and file
        // preview parameters are cached under the same name for the task.
        List<Chunk> chunks = ChunkService.getByListWithTaskCache(citationChunkIds, chatSessionId, taskId, "needcachedKnowledge");

        KnowledgeCitationHelper.cacheFilePreviewParams(chatSessionId, "needcachedKnowledge", taskId);
        List<ContextData.Item> webItems = new ArrayList<>(knowledgeCitationData.size());

        String supIndexCacheStr = FlowCacheData.getCache(chatSessionId, "supIndex");
        // 获取会话当前的上标序号，每次引用的知识片段加上该值作为实际序号
        int currentSupIndex = StringUtils.isNotEmpty(supIndexCacheStr) ? Integer.parseInt(supIndexCacheStr) : 0;
        for (KnowledgeCitationData citationData : knowledgeCitationData) {
            String citationTitle = citationData.getTitle();
            String source = citationData.getSource();
            String linkUrl = citationData.getLinkUrl();
            long fileId = citationData.getFileId();
            int order = citationData.getOrder();
            ContextData.Item item = null;
            // Document citations keep only chunks found in the fetched list. Each match adds a log
            // tag fileId##chunkId##chunkOrder##page##chatSessionId##taskId and a superscript
            // entry.
            if ("doc".equals(source)) {
                item = new ContextData.Item(AttType.document, citationTitle, linkUrl, order);
                item.setFileId(fileId + "");
                List<KnowledgeCitationData.ChunkItem> chunkItems = citationData.getChunkItems();
                if (!chunkItems.isEmpty()) {
                    for (KnowledgeCitationData.ChunkItem chunkItem : chunkItems) {
                        long chunkId = chunkItem.getChunkId();
                        // Linear search over the fetched chunks that stops at the first chunk with
                        // the same id, so a duplicate id yields one superscript per chunk item.
                        for (Chunk chunk : chunks) {
                            if (chunk.getId() == chunkId) {
                                logMsgBuilder.append("[gairepodoc]");
                                logMsgBuilder.append(fileId).append("##").
                                        append(chunkId).append("##").
                                        append(chunkItem.getChunkOrder()).
                                        append("##").append(chunkItem.getPage()).
                                        append("##").append(chatSessionId).
                                        append("##").append(taskId);
                                logMsgBuilder.append("[/gairepodoc]");
                                ChunkData chunkData = new ChunkData(chunkItem.getChunkOrder() + currentSupIndex, chunk.getChunk(), chunkItem.getPage());
                                item.getSuperscript().add(chunkData);
                                break;
                            }
                        }
                    }
                }
            } else if ("bill".equals(source)) {
                // Bill citations follow the same matching, tagging and numbering as documents,
                // only with AttType.bill.
                item = new ContextData.Item(AttType.bill, citationTitle, linkUrl, order);
                item.setFileId(fileId + "");
                List<KnowledgeCitationData.ChunkItem> chunkItems = citationData.getChunkItems();

                if (!chunkItems.isEmpty()) {
                    for (KnowledgeCitationData.ChunkItem chunkItem : chunkItems) {
                        long chunkId = chunkItem.getChunkId();
                        for (Chunk chunk : chunks) {
                            if (chunk.getId() == chunkId) {
                                logMsgBuilder.append("[gairepodoc]");
                                logMsgBuilder.append(fileId).append("##").
                                        append(chunkId).append("##").
                                        append(chunkItem.getChunkOrder()).
                                        append("##").append(chunkItem.getPage()).
                                        append("##").append(chatSessionId).
                                        append("##").append(taskId);
                                logMsgBuilder.append("[/gairepodoc]");
                                ChunkData chunkData = new ChunkData(chunkItem.getChunkOrder() + currentSupIndex, chunk.getChunk(), chunkItem.getPage());
                                item.getSuperscript().add(chunkData);
                                break;
                            }
                        }
                    }
                }
            } else if ("code".equals(source)) {
                // Code citations log just the file id and get no superscripts.
                logMsgBuilder.append("[gairepodoc]");
                logMsgBuilder.append(fileId);
                logMsgBuilder.append("[/gairepodoc]");
                item = new ContextData.Item(AttType.code, citationTitle, linkUrl, order);
                item.setFileId(fileId + "");
            } else {
                // Any other source, including a null one, is treated as a knowledge link: only the
                // file id is logged, and the link's domain prefix may need resolving.
                logMsgBuilder.append("[gairepodoc]");
                logMsgBuilder.append(fileId);
                logMsgBuilder.append("[/gairepodoc]");

                String url = linkUrl;
                // 如果url前缀为{domainContextUrl}，替换为实际域名
                boolean isNextCloud = url.startsWith("{domainContextUrl}");
                if (isNextCloud) {
                    String domainContextUrl = UrlService.getDomainContextUrl();
                    url = url.replaceFirst("\\{domainContextUrl\\}", domainContextUrl);
                }
                item = new ContextData.Item(AttType.knowledge, citationTitle, url, order);
                // 标识为非云空间预览
                item.setPreviewByCosmic(false);
            }
            // Document and bill items with no matched chunk are dropped from the panel, while code
            // and knowledge items are always kept.
            if (!"doc".equals(source) && !"bill".equals(source)) {
                webItems.add(item);
            } else {
                if (!item.getSuperscript().isEmpty()) {
                    webItems.add(item);
                }
            }
        }

        ContextData contextData = new ContextData(chatSessionId, taskId, flowId + "", title, webItems);

        context.getSlideenv();
        // Outside the flow engine the PROCESS message is inserted, its id attached, supIndex
        // advanced and the panel pushed, in that order. The id has to be set before pushChatBottom
        // so the pushed panel carries it.
        if (!isFlowEngine) {
            Message message = MessageService.insertMessage(chatSessionId, logMsgBuilder.toString(), "", null, context.getCurrentSkill(), ChatMessageTypeEnum.PROCESS, context.messageIsEnable());
            contextData.setMessageId(StrUtils.longAsString(message.getMessageId()));
            resetSupIndex(context.getChatSessionId(), contextData);
            PushMsgService.pushChatBottom(context, contextData);
        } else {
            // In flow-engine mode the same steps run inside the pusher callback for this flow. A
            // flow id that is not numeric skips them entirely, including the supIndex update.
            if (StringUtils.isNumeric(flowId)) {
                FlowMessageSystem.getFlowMessagePusher(context.getChatSessionId(), Long.parseLong(flowId)).pushChatBottom(() -> {
                    Message insertedMessage = MessageService.insertMessage(chatSessionId, logMsgBuilder.toString(), "", null, context.getCurrentSkill(), ChatMessageTypeEnum.PROCESS, context.messageIsEnable());
                    contextData.setMessageId(StrUtils.longAsString(insertedMessage.getMessageId()));
                    resetSupIndex(context.getChatSessionId(), contextData);
                    PushMsgService.pushChatBottom(context, contextData);
                });
            }
        }

    }

    /**
     * 重置引用信息上标序号，确保会话上标序号连续
     * @param chatSessionId 会话Id
     * @param contextData 上下文数据
     */
    private static void resetSupIndex(String chatSessionId, ContextData contextData) {
        // Reads the counter again rather than reusing the value seen during numbering, so it uses
        // the cache as it stands when this runs. For example, supIndex 5 and two items with 2 and
        // 1 superscripts store 8. An empty file list leaves the cache untouched.
        String supIndexStr = FlowCacheData.getCache(chatSessionId, "supIndex");
        int supIndex = StringUtils.isNotEmpty(supIndexStr) ? Integer.parseInt(supIndexStr) : 0;
        List<ContextData.Item> fileList = contextData.getFileList();
        if (CollectionUtils.isNotEmpty(fileList)) {
            int chunkCitedCount = fileList.stream().mapToInt(item -> item.getSuperscript().size()).sum();
            supIndex = (supIndex + chunkCitedCount);
            FlowCacheData.putCache(chatSessionId, "supIndex", String.valueOf(supIndex));
        }
    }

    /**
     * Callback for entity queries. OK callbacks that have not ended are ignored and no chunks are
     * pushed. On the end, the reply built from the stream buffers is saved as an assistant
     * message, copied into the callback with setAllMsg, and the flow resumes through signalFlow.
     */
    public static void doQueryEntityCallback(QueryEntityCallbackMessage callbackMessage) {

        String chatSessionId = callbackMessage.getChatSessionId();
        Context context = FlowCacheData.getContext(chatSessionId);

        String errCode = callbackMessage.getErrCode();
        if (!StringUtils.isEmpty(errCode) && errCode.equals(Errors.OK.getCode())) {
            String llmValue = callbackMessage.getLlmValue();
            if (callbackMessage.isEnd()) {
                Map<String, Object> tagMap = new HashMap<>(3);
                tagMap.put("replaceLast", false);
                tagMap.put("concatLast", false);

                LocalMemoryCache appCache = EngineCache.getLocalCache(chatSessionId);
                String msgContent = (String) appCache.get("streamBuffer" + callbackMessage.getTaskId());
                msgContent = (msgContent == null ? "" : msgContent);
                msgContent = msgContent + (llmValue == null ? "" : llmValue);

                String think = (String) appCache.get("streamThinkBuffer" + callbackMessage.getTaskId());
                think = think == null ? "" : think;

                MessageService.insertMessage(context.getChatSessionId(), msgContent, think, JSON.toJSONString(tagMap), context.getCurrentSkill(), ChatMessageTypeEnum.ASSISTANT, context.messageIsEnable());
                // setAllMsg runs before the trace is saved, so the callback message holds the full
                // reply text when it is passed to the trace and to signalFlow.
                callbackMessage.setAllMsg(msgContent);
                TraceUtil.saveIfStreamAsyncLLMLog(context, callbackMessage);

                signalFlow(callbackMessage, Errors.OK);
            }
            return;
        }
        // An empty error code falls back to the generic LLM error code before the failure is
        // logged, traced and signalled.
        errCode = StringUtils.isEmpty(errCode) ? Errors.getLLM_ERROR().getCode() : errCode;
        log.error("回调错误", callbackMessage);

        TraceUtil.saveIfStreamAsyncLLMLog(context, callbackMessage);

        signalFlow(callbackMessage,
                new ErrorCode(errCode, ResManager.loadKDString("大语言模型出错：%1$s", "LLMActionHandler_0", "ai-gai-core", callbackMessage.getErrMsg())));
    }

    /**
     * Resumes the flow instance with the given code and passes the callback message as both
     * arguments of FlowEngine.signal. Every callback type handled here extends LLMParsedMessage,
     * so one method serves them all. A failure other than a finished instance is turned into a
     * FlowErrorMessage.
     */
    private static void signalFlow(LLMParsedMessage callbackMessage, ErrorCode errCode) {
        try {
            FlowEngine.signal(callbackMessage, callbackMessage, errCode);
        } catch (Exception ex) {
            // 流程实例已结束时，迟到的LLM回调发出信号会抛出异常（实例不存在），直接忽略这部分异常。
            boolean ignoreException = false;
            if (ex instanceof KDException) {
                String code = ((KDException) ex).getErrorCode().getCode();
                // 找不到实例，业务上当成功结束处理
                if ("gaiengine_000024".equals(code)) {
                    ignoreException = true;
                }
            }
            if (ignoreException) {
                log.warn("流程实例[{}]已结束，忽略迟到的LLM回调。chatSessionId={}", callbackMessage.getFlowId(), callbackMessage.getChatSessionId());
                return;
            }
            // Any other failure is logged and mapped to an ErrorCode. A platform KDException keeps
            // its own code, the gai KDException keeps its code with its message, and anything else
            // becomes an internal error carrying the exception message.
            log.error("signalFlow error", ex);
            ErrorCode errorCode = null;
            if (ex instanceof KDException) {
                errorCode = ((KDException) ex).getErrorCode();
            } else if (ex instanceof kd.ai.gai.exception.KDException) {
                kd.ai.gai.exception.KDException gaiKDException = (kd.ai.gai.exception.KDException) ex;
                errorCode = new ErrorCode(gaiKDException.getErrorCode().getCode(), gaiKDException.getMessage());
            } else {
                errorCode = Errors.internalError(ex.getMessage());
            }
            FlowErrorMessage message = new FlowErrorMessage();
            message.setErrorCode(errorCode);
            message.setFlowId(callbackMessage.getFlowId());
            message.setChatSessionId(callbackMessage.getChatSessionId());
            // The error is then handed to the FlowErrorMessage handler with the session's Context,
            // the same route the old engine uses for failed callbacks.
            HandlerFactory.runHandler(FlowCacheData.getContext(callbackMessage.getChatSessionId()), message);
        }
    }

}
