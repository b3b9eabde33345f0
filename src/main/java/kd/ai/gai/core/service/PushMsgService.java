/*
 * Delivers chat-flow result messages, which ResultVoHelper builds as maps, to a page and to an API
 * consumer. Each public push method builds one map and hands it to doPush. If
 * ForwardMessageService says the session's messages are not handled here, doPush forwards the
 * serialized map. Otherwise it reloads the cached Context, stamps the session and trace ids, and
 * sends the map twice: as a websocket form action to the page, then to an API channel. The API
 * channel is a registered SSE publisher, else an HTTP callback URL, else a JSON-described
 * microservice; isEndMessage decides when the SSE stream is finished.
 */
package kd.ai.gai.core.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.aicreator.dto.IndicatorResult;
import kd.ai.gai.core.domain.dto.CallBackInfo;
import kd.ai.gai.core.domain.dto.GaiInitConfig;
import kd.ai.gai.core.domain.dto.agent.MessageConfig;
import kd.ai.gai.core.domain.llm.LLMSearchInfo;
import kd.ai.gai.core.domain.vo.ActionVO;
import kd.ai.gai.core.domain.vo.AskUserOptionVO;
import kd.ai.gai.core.domain.vo.ContextData;
import kd.ai.gai.core.domain.vo.ResultVoHelper;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.message.MsgNodeMessage;
import kd.ai.gai.core.enuz.ForwardType;
import kd.ai.gai.core.enuz.ResultActionType;
import kd.ai.gai.core.enuz.SLIDEENV;
import kd.ai.gai.core.sse.cache.LLMTokenSSEPublisher;
import kd.ai.gai.core.trace.util.ThreadUtils;
import kd.ai.gai.core.util.HttpUtils;
import kd.ai.gai.core.util.StrUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.message.PushMessage;
import kd.bos.dataentity.message.PushMessageRange;
import kd.bos.form.control.UrlUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.pushMessage.PushServiceHelper;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;

/**
 * Holds only static methods and a logger, so callers share no per-instance state; the only shared
 * state is what FlowCacheData and LLMTokenSSEPublisher hold.
 */
public class PushMsgService {

    private static final Log log = LogFactory.getLog(PushMsgService.class);

    /**
     * No instances are needed because every member is static.
     */
    private PushMsgService() {
    }

    /**
     * Single exit point for every push method below; each message goes through the forwarding
     * check, id stamping and both delivery channels in that order.
     */
    public static void doPush(Context context, Map<String, Object> resultVoMap) {
        // This check runs before the context reload. A forwarded map therefore carries only the
        // ids its builder put in, not the ones stamped further down.
        if (!ForwardMessageService.isCurrentNodeMessage(context.getChatSessionId())) {
            ForwardMessageService.forwardMessage(context.getChatSessionId(), JSON.toJSONString(resultVoMap));
            return;
        }

        // From here on the cached Context for the session is used rather than the caller's object,
        // so state that a caller changed without storing it in FlowCacheData is not seen.
        // pushWaiting stores its context first for this reason.
        context = FlowCacheData.getContext(context.getChatSessionId());

        SLIDEENV slideenv = context.getSlideenv();
        // 回调地址的查询参数中带有token，不写入日志
        log.info("chatSessionId:{},chatTraceId {}, slideEnv:{}, callbackUrl:{}",
                context.getChatSessionId(), context.getChatTraceId(), slideenv.name(),
                StringUtils.substringBefore(context.getCallbackUrl(), "?"));

        // These keys overwrite any values the builder set and mutate the caller's map, so both
        // channels below see the same ids.
        resultVoMap.put("chatSessionId", context.getChatSessionId());
        resultVoMap.put("chatTraceId", context.getChatTraceId());

        // Websocket delivery runs first and may skip itself when no page ids exist; API delivery
        // always follows.
        doPushWs(context, resultVoMap);
        doPushToAPI(context, resultVoMap);
    }

    /**
     * Reports whether a result map is the last one of an SSE stream, judged only by the first
     * entry of its actionList; the context argument is not read.
     */
    public static boolean isEndMessage(Context context, Map<String, Object> resultVoMap) {
        Object actionListJaObj = resultVoMap.get("actionList");
        ActionVO actionVO = null;
        if (actionListJaObj != null) {
            // The JSON round trip converts whatever object type the builder stored into ActionVO
            // instances. The list must be non-empty, because get(0) throws on an empty one.
            List<ActionVO> actionVOList = JSONArray.parseArray(JSONArray.toJSONString(actionListJaObj), ActionVO.class);
            actionVO = actionVOList.get(0);
        }
        // A map with no actionList is never treated as the end.
        if(actionVO == null) return false;
        // waitingDone, stopStream and error each end the stream unconditionally.
        if (actionVO.getType() == ResultActionType.waitingDone)
            return true;
        if (actionVO.getType() == ResultActionType.stopStream)
            return true;
        if (actionVO.getType() == ResultActionType.error)
            return true;

        // 提问用户节点按 sseAutoClose 决定是否结束
        Object data = actionVO.getData();
        // An ask-user message ends the stream only if its data asks for it. For example, data
        // {config:{askUser:true}, sseAutoClose:false} returns false, so the stream stays open for
        // the user's reply. If config is missing or askUser is false, the result falls through to
        // false.
        if (actionVO.getType() == ResultActionType.multiMsg && data != null) {
            JSONObject dataJo = JSONObject.parseObject(JSONObject.toJSONString(data));
            Object configObj = dataJo.get("config");
            if (configObj != null) {
                // The cast relies on fastjson parsing a nested object as JSONObject; a config of
                // any other JSON type would throw ClassCastException.
                JSONObject configJo = (JSONObject) configObj;
                boolean askUser = configJo.getBooleanValue("askUser");
                if (askUser) {
                    // getBooleanValue yields false for a missing key, so an ask-user message
                    // without sseAutoClose keeps the stream open.
                    boolean sseAutoClose = dataJo.getBooleanValue("sseAutoClose");
                    log.info("askUser node, sseAutoClose : {}", sseAutoClose);
                    return sseAutoClose;
                }
            }
        }

        return false;
    }

    /**
     * Chooses exactly one API channel per message: the SSE publisher if one is registered under
     * the context's handler, otherwise the callback field.
     */
    private static void doPushToAPI(Context context, Map<String, Object> resultVoMap) {
        String llmTokenPubHander = context.getLlmTokenPushHandler();
        // The SSE path returns early, so a context with a live publisher never triggers the
        // callback URL or microservice, even if one is set.
        if (LLMTokenSSEPublisher.has(llmTokenPubHander)) {
            LLMTokenSSEPublisher.pub(llmTokenPubHander, JSON.toJSONString(resultVoMap));

            // The stream is finished only after the end message itself has been published, so the
            // consumer receives it before the close.
            if (isEndMessage(context, resultVoMap)) {
                LLMTokenSSEPublisher.finish(llmTokenPubHander);
            }

            return;
        }

        // 以 http 开头为回调地址，否则为微服务回调信息
        String callbackUrl = context.getCallbackUrl();
        // A null or empty callback means no API delivery at all. The "http" prefix test also
        // matches https URLs.
        if (StringUtils.isNotEmpty(callbackUrl)) {
            if (callbackUrl.startsWith("http")) {
                doPushUrl(context, resultVoMap);
            } else {
                doPushService(callbackUrl, resultVoMap);
            }
        }
    }

    /**
     * Treats the callback string as a JSON CallBackInfo naming a cloud id, app id, service and
     * method, and invokes that method with the serialized map.
     */
    private static void doPushService(String callbackInfoString, Map<String, Object> resultVoMap) {
        // A string that is not a valid JSON object is skipped silently, without logging.
        if (!StrUtils.isValidJSONObject(callbackInfoString)) {
            return;
        }
        try {
            CallBackInfo callBackInfo = JSON.parseObject(callbackInfoString, CallBackInfo.class);
            log.info("微服务回调开始{}.{}.{}.{}, body:{}",
                    callBackInfo.getCloudId(),
                    callBackInfo.getAppId(),
                    callBackInfo.getServiceName(),
                    callBackInfo.getMethodName(),
                    JSON.toJSONString(resultVoMap));
            // The returned value is only logged. Any exception is logged and swallowed, so a
            // failing microservice does not stop doPush or the caller's flow.
            Object rs = DispatchServiceHelper.invokeBizService(
                    callBackInfo.getCloudId(),
                    callBackInfo.getAppId(),
                    callBackInfo.getServiceName(),
                    callBackInfo.getMethodName(), JSON.toJSONString(resultVoMap));
            log.info("微服务回调成功{}.{}.{}.{}, body:{}, result:{}",
                    callBackInfo.getCloudId(),
                    callBackInfo.getAppId(),
                    callBackInfo.getServiceName(),
                    callBackInfo.getMethodName(),
                    JSON.toJSONString(resultVoMap), JSON.toJSON(rs));
        } catch (Exception e) {
            log.error("微服务回调错误", e);
        }
    }

    /**
     * POSTs the map to the callback URL, reusing the URL's own token query parameter as an
     * access_token header.
     */
    private static void doPushUrl(Context context, Map<String, Object> resultVoMap) {
        resultVoMap.put("chatTraceId", context.getChatTraceId());

        String urlString = context.getCallbackUrl();
        // The full URL, query string included, stays the POST target; the token is also copied
        // into the header.
        String token = UrlUtil.getParam(urlString, "token");
        Map<String, String> headers = new HashMap<>();
        headers.put("access_token", token);
        // Propagates the current request's trace id so the receiver can correlate the callback.
        headers.put("X-Request-Id", RequestContext.get().getTraceId());

        // 构建post需要的body
        Map<String, Object> request = new HashMap<>();
        // Body shape is {sessionId, message: resultVoMap}, so the message stays nested rather than
        // flattened.
        request.put("sessionId", context.getChatSessionId());
        request.put("message", resultVoMap);

        HttpPost httpRequest = HttpUtils.buildRequest(urlString, headers, request);

        // 执行请求
        try (CloseableHttpResponse httpResponse = HttpUtils.httpClient.execute(httpRequest)) {
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            HttpEntity entity = httpResponse.getEntity();
            String result = EntityUtils.toString(entity, "UTF-8");
        } catch (Exception e) {
            log.error("回调url报错" + e.getMessage() + "," + StringUtils.substringBefore(httpRequest.getURI().toString(), "?"), e);
        }
    }


    // 自动推送 jsons-> 前端 socket
    private static void doPushWs(Context context, Map<String, Object> resultVoMap) {
        // With neither page id there is nowhere to push. If only the root page id is set, the push
        // still happens with a null pageId.
        if (context.getAssistantPageId() == null && context.getRootPageId() == null) return;

        SLIDEENV slideenv = context.getSlideenv();
        // The default control key is replaced by a fixed key for the playground, simple-chat and
        // workflow-debug environments.
        String controlKey = "gpt_gai";
        if (slideenv == SLIDEENV.PLAYGROUND) {
            controlKey = "gai_gpt_playground";
        } else if (slideenv == SLIDEENV.SIMPLE_CHAT) {
            controlKey = "gai_optimization_stream";
        } else if (slideenv == SLIDEENV.DEBUG_WORKFLOW) {
            controlKey = "ai_gai_gpt_flow_debug";
        }
        // An explicit control id wins over the environment keys, but only when an assistant page
        // id is also present.
        if (StringUtils.isNotEmpty(context.getAssistantPageId()) && StringUtils.isNotEmpty(context.getControlId())) {
            controlKey = context.getControlId();
        }
        pushWSData(context.getAssistantPageId(), context.getRootPageId(), controlKey, resultVoMap);
    }

    /**
     * Wraps the map as a form update command for one control and pushes it to every client of the
     * root page. The JSON is [{a:"sendDynamicFormAction", p:[{pageId, actions:[{a:'u',
     * p:[{k:controlId, v:resultVoMap}]}]}]}].
     */
    public static void pushWSData(String pageId, String rootPageId, String controlId, Map<String, Object> resultVoMap) {
        List<Map<String, Object>> commands = new ArrayList<>();

        List<Map<String, Object>> subList = new ArrayList<>();
        Map<String, Object> subCom = new HashMap<>();
        subCom.put("k", controlId);
        subCom.put("v", resultVoMap);
        subList.add(subCom);

        Map<String, Object> command = new HashMap<>();
        // The char 'u' serializes as the one-letter string "u".
        command.put("a", 'u');
        command.put("p", subList);
        commands.add(command);

        Map<String, Object> arg = new HashMap<>();
        arg.put("pageId", pageId);
        arg.put("actions", commands);

        Map<String, Object> commandMain = new HashMap<>();
        commandMain.put("a", "sendDynamicFormAction");
        commandMain.put("p", Collections.singletonList(arg));

        // The RootPage range with rootPageId addresses the receivers.
        // DisableCircularReferenceDetect makes fastjson write repeated references in full instead
        // of as $ref markers, which the front end would not resolve.
        PushMessage message = new PushMessage(PushMessageRange.RootPage,
                rootPageId, // 消息接收者
                JSON.toJSONString(Collections.singleton(commandMain), SerializerFeature.DisableCircularReferenceDetect));
        PushServiceHelper.push(message);
    }


    /**
     * 输出流式大模型思考过程结果
     *
     * @param context              上下文
     * @param taskId               任务id
     * @param flowId               流程id
     * @param index                序号
     * @param think                大模型推理过程思考内容
     * @param mergeLastMessageCard 合并到上一条消息卡片
     * @param searchInfos          搜索相关的文本内容
     */
    public static void pushStreamThinkChat(Context context, String taskId, String flowId, int index, String think, boolean mergeLastMessageCard, List<LLMSearchInfo> searchInfos) {
        // The first builder argument true marks the payload as streamed; index orders the
        // fragments.
        Map<String, Object> resultVoMap = ResultVoHelper.buildThinkChat(true, context.getChatSessionId(), taskId, flowId, index, think, mergeLastMessageCard, searchInfos, context);
        doPush(context, resultVoMap);
    }

    /**
     * 输出大模型思考过程结果
     *
     * @param context    上下文
     * @param taskId     任务id
     * @param think      大模型推理过程思考内容
     * @param searchInfo 搜索相关的文本内容
     */
    public static void pushThinkChat(Context context, String taskId, String think, List<LLMSearchInfo> searchInfo) {
        // Non-streamed variant with index 0 and no merge into the previous card.
        Map<String, Object> resultVoMap = ResultVoHelper.buildThinkChat(false, context.getChatSessionId(), taskId, 0, think, false, searchInfo, context);
        doPush(context, resultVoMap);
    }

    /**
     * 输出流式大模型回答结果
     *
     * @param context              上下文
     * @param taskId               任务id
     * @param flowId               流程id
     * @param index                序号
     * @param chat                 大模型回答内容
     * @param mergeLastMessageCard 合并到上一条消息卡片
     * @param searchInfos          搜索相关的文本内容
     */
    public static void pushStreamChat(Context context, String taskId, String flowId, int index, String chat, boolean mergeLastMessageCard, List<LLMSearchInfo> searchInfos) {
        // Streamed answer fragment; think and chat fragments share the same index and merge
        // options.
        Map<String, Object> resultVoMap = ResultVoHelper.buildChat(true, context.getChatSessionId(), taskId, flowId, index, chat, mergeLastMessageCard, searchInfos, context);
        doPush(context, resultVoMap);
    }

    /**
     * Adds an element type and replaceLast, so a fragment can overwrite the previous element
     * instead of appending.
     */
    public static void pushStreamChat(Context context, String taskId, String flowId, int index, String chat, String messageElementType, boolean replaceLast, boolean mergeLastMessageCard,
                                      List<LLMSearchInfo> searchInfos) {
        Map<String, Object> resultVoMap = ResultVoHelper.buildChat(true, context.getChatSessionId(), taskId, flowId, index, chat, messageElementType, replaceLast, mergeLastMessageCard, searchInfos, context);
        doPush(context, resultVoMap);
    }

    /**
     * 输出大模型回答结果
     *
     * @param context    上下文
     * @param taskId     任务id
     * @param chat       大模型回答内容
     * @param searchInfo 搜索相关的文本内容
     */
    public static void pushChat(Context context, String taskId, String chat, List<LLMSearchInfo> searchInfo) {
        // One-shot answer with index 0 and no flow id.
        Map<String, Object> resultVoMap = ResultVoHelper.buildChat(false, context.getChatSessionId(), taskId, 0, chat, false, searchInfo, context);
        doPush(context, resultVoMap);
    }

    /**
     * 输出大模型回答结果
     *
     * @param context              上下文
     * @param taskId               任务id
     * @param flowId               流程id
     * @param chat                 大模型回答内容
     * @param mergeLastMessageCard 合并到上一条消息卡片
     * @param searchInfo           搜索相关的文本内容
     */
    public static void pushChat(Context context, String taskId, String flowId, String chat, boolean mergeLastMessageCard, List<LLMSearchInfo> searchInfo) {
        // Same as above, but tied to a flow and allowed to merge into the previous card.
        Map<String, Object> resultVoMap = ResultVoHelper.buildChat(false, context.getChatSessionId(), taskId, flowId, 0, chat, mergeLastMessageCard, searchInfo, context);
        doPush(context, resultVoMap);
    }

    /**
     * 流式输出结束
     *
     * @param context           上下文数据
     * @param taskId            任务id
     * @param flowId            流水id
     * @param chatMsgJustRecord 聊天消息
     * @param messageId         消息id
     * @param runId             运行id
     */
    public static void pushStreamDown(Context context, String taskId, String flowId, String chatMsgJustRecord, String messageId, String runId) {
        // The done message goes out first; only then does the calling thread block for 100 ms.
        Map<String, Object> resultVoMap = ResultVoHelper.buildStreamDone(context.getChatSessionId(), taskId, flowId, chatMsgJustRecord, messageId, runId, context);
        doPush(context, resultVoMap);
        // 推送结束消息后停 100毫秒
        ThreadUtils.sleep(100L);
    }

    /**
     * 输出多元素消息
     *
     * @param context            上下文数据
     * @param replaceLast        替换上一条消息
     * @param messageElementList 消息元素列表
     * @param messageId          消息id
     */
    public static void pushMultiMsg(Context context, boolean replaceLast, List<MsgNodeMessage.MessageElement> messageElementList, String messageId) {
        // Uses the builder overload without an Action and without mergeLastMessageCard.
        Map<String, Object> resultVoMap = ResultVoHelper.buildMultiMsg(context.getChatSessionId(), replaceLast, messageElementList, messageId, context);
        doPush(context, resultVoMap);
    }

    /**
     * Kept for older callers; it delegates with mergeLastMessageCard set to false.
     */
    @Deprecated
    public static void pushMultiMsg(Context context, boolean replaceLast, List<MsgNodeMessage.MessageElement> messageElementList, String messageId, Action action) {
        pushMultiMsg(context, replaceLast, false, messageElementList, messageId, action);
    }

    /**
     * 输出多元素消息
     *
     * @param context              上下文数据
     * @param replaceLast          替换上一条消息
     * @param mergeLastMessageCard 合并到上一条消息卡片
     * @param messageElementList   消息元素列表
     * @param messageId            消息id
     * @param action               动作
     */
    public static void pushMultiMsg(Context context, boolean replaceLast, boolean mergeLastMessageCard, List<MsgNodeMessage.MessageElement> messageElementList, String messageId, Action action) {
        // Passes the Action to the builder along with the merge flag.
        Map<String, Object> resultVoMap = ResultVoHelper.buildMultiMsg(context.getChatSessionId(), replaceLast, mergeLastMessageCard, messageElementList, messageId, context, action);
        doPush(context, resultVoMap);
    }

    /**
     * 输出大模型提问结果
     *
     * @param context            上下文数据
     * @param messageElementList 消息元素列表
     * @param messageId          消息id
     * @param messageConfig      消息配置
     * @param allowUserInput     允许用户输入
     * @param sseAutoClose       自动关闭sse
     */
    public static void pushAskUser(Context context, List<MsgNodeMessage.MessageElement> messageElementList, String messageId, MessageConfig messageConfig, boolean allowUserInput, boolean sseAutoClose) {
        // When the built first action is multiMsg with config.askUser true, isEndMessage uses
        // sseAutoClose to decide whether the SSE stream closes after this message.
        Map<String, Object> resultVoMap = ResultVoHelper.buildAskUserMsg(context.getChatSessionId(), messageElementList, messageId, messageConfig, allowUserInput, sseAutoClose, context);
        doPush(context, resultVoMap);
    }

    /**
     * 输出大模型提问结果
     *
     * @param context            上下文数据
     * @param messageElementList 消息元素列表
     * @param messageId          消息id
     * @param messageConfig      消息配置
     * @param allowUserInput     允许用户输入
     * @param askUserOption      提问选项
     * @param sseAutoClose       自动关闭sse
     */
    public static void pushAskUser(Context context, List<MsgNodeMessage.MessageElement> messageElementList, String messageId, MessageConfig messageConfig, boolean allowUserInput, AskUserOptionVO askUserOption, boolean sseAutoClose) {
        // Same as above, plus the option choices offered to the user.
        Map<String, Object> resultVoMap = ResultVoHelper.buildAskUserMsg(context.getChatSessionId(), messageElementList, messageId, messageConfig, allowUserInput, askUserOption, sseAutoClose, context);
        doPush(context, resultVoMap);
    }

    /**
     * 输出转发消息
     *
     * @param context       上下文数据
     * @param type          转发
     * @param actionKey     动作key
     * @param forwardMsgKey 信息缓存key
     */
    public static void pushForward(Context context, ForwardType type, String actionKey, String forwardMsgKey) {
        // Built without the context; doPush still adds session and trace ids, and only stamps them
        // when the message is not forwarded.
        Map<String, Object> resultVoMap = ResultVoHelper.buildForward(context.getChatSessionId(), type, actionKey, forwardMsgKey);
        doPush(context, resultVoMap);
    }

    /**
     * 输出异常信息
     *
     * @param context 上下文数据
     * @param code    异常码
     * @param msg     异常信息
     */
    public static void pushErrMsg(Context context, String code, String msg) {
        // When the built first action has type error, isEndMessage finishes the SSE stream after
        // this message.
        Map<String, Object> resultVoMap = ResultVoHelper.buildErrMsg(code, msg, context.getChatSessionId(), context);
        doPush(context, resultVoMap);
    }

    /**
     * 输出异常信息
     *
     * @param context 上下文数据
     * @param code    异常码
     * @param msg     异常信息
     */
    public static void pushFakeOk(Context context, String code, String msg) {
        // Uses the fake-error builder, which takes no context, so the payload relies on doPush for
        // its trace id.
        Map<String, Object> resultVoMap = ResultVoHelper.buildFakeErrMsg(code, msg, context.getChatSessionId());
        doPush(context, resultVoMap);
    }

    /**
     * 输出异步消息
     *
     * @param context 上下文数据
     * @param flowId  异步流水id
     * @param taskId  异步流水key
     */
    public static void pushWaiting(Context context, long flowId, String taskId) {
        // The task is stored in the cached context before pushing. doPush reloads the context from
        // the cache, so reversing these steps would deliver the message with a context that lacks
        // the task.
        FlowCacheData.putContext(context.getChatSessionId(), context.putTask(flowId, taskId));
        Map<String, Object> resultVoMap = ResultVoHelper.buildWaiting(flowId, taskId, context.getChatSessionId(), context);
        doPush(context, resultVoMap);
    }

    /**
     * 输出异步消息结束
     *
     */
    public static void pushEndOutput(Context context, long flowId, Map<String, String> dataMap) {
        // Sends the async flow's output data, keyed by flowId.
        Map<String, Object> resultVoMap = ResultVoHelper.buildEndOutput(context.getChatSessionId(), flowId, dataMap, context);
        doPush(context, resultVoMap);
    }

    /**
     * 停止流输出消息
     *
     * @param context 上下文数据
     */
    public static void pushStopStream(Context context) {
        // A stopStream first action makes isEndMessage finish the SSE stream after this message.
        Map<String, Object> resultVoMap = ResultVoHelper.buildStopStream(context.getChatSessionId(), context);
        doPush(context, resultVoMap);
    }

    /**
     * 异步流结束消息
     *
     * @param context 上下文数据
     */
    public static void pushWaitingDone(Context context) {
        // A waitingDone first action likewise finishes the SSE stream.
        Map<String, Object> resultVoMap = ResultVoHelper.buildWaitingDone(context.getChatSessionId(), context);
        doPush(context, resultVoMap);
    }

    /**
     * 异步流结束消息
     *
     * @param context 上下文数据
     * @param flowId  异步流水id
     * @param taskId  异步流水key
     */
    public static void pushWaitingDone(Context context, long flowId, String taskId) {
        // Variant that names the finished flow and task in the payload.
        Map<String, Object> resultVoMap = ResultVoHelper.buildWaitingDone(context.getChatSessionId(), flowId, taskId, context);
        doPush(context, resultVoMap);
    }

    /**
     * 推荐消息
     *
     * @param context      上下文数据
     * @param questionList 推荐问题列表
     */
    public static void pushRecommendQuestion(Context context, List<Map<String, Object>> questionList) {
        // The question list is passed to the builder as given; empty lists are not filtered here.
        Map<String, Object> resultVoMap = ResultVoHelper.buildRecommendQuestion(questionList, context);
        doPush(context, resultVoMap);
    }

    /**
     * 修改配置消息
     *
     * @param context       上下文数据
     * @param gaiInitConfig 大模型配置项
     */
    public static void pushChangeConfig(Context context, GaiInitConfig gaiInitConfig) {
        // Built from the config alone; doPush adds the session and trace ids.
        Map<String, Object> resultVoMap = ResultVoHelper.buildChangeConfig(gaiInitConfig);
        doPush(context, resultVoMap);
    }

    /**
     * 返回结果消息
     *
     * @param context          上下文数据
     * @param resultActionType 类型
     * @param data             传递数据
     */
    public static void pushResult(Context context, String resultActionType, Object data) {
        // resultActionType is passed as a string, so no enum check happens here.
        Map<String, Object> resultVoMap = ResultVoHelper.buildResult(resultActionType, data, context);
        doPush(context, resultVoMap);
    }

    /**
     * 推送chat底部消息
     *
     * @param context     上下文数据
     * @param contextData 上下文数据
     */
    public static void pushChatBottom(Context context, ContextData contextData) {
        // Despite the variable name, the map passes through doPush like every other message.
        Map<String, Object> contextMsg = ResultVoHelper.buildChatBottom(contextData, context);
        doPush(context, contextMsg);
    }

    /**
     * 推送识别的技能消息
     *
     * @param context 上下文
     * @param skillId 技能ID
     */
    public static void pushIdentifySkill(Context context, String skillId) {
        // The builder receives only the skill id; routing still depends on the context passed to
        // doPush.
        Map<String, Object> contextMsg = ResultVoHelper.buildIdentifySkill(skillId);
        doPush(context, contextMsg);
    }

    public static void pushUpdateChatSessionTag(Context context, String tag, String title) {
        // Carries a new tag and title for the session, built with the context.
        Map<String, Object> contextMsg = ResultVoHelper.buildUpdateChatSessionTag(context, tag, title);
        doPush(context, contextMsg);
    }

    public static void pushIndicatorList(Context context, List<IndicatorResult> indicatorResultList) {
        // Delivers indicator results through the same two channels as chat messages.
        Map<String, Object> contextMsg = ResultVoHelper.buildIndicatorList(context, indicatorResultList);
        doPush(context, contextMsg);
    }

    public static void pushGenerateWord(Context context, boolean success, String errorMsg) {
        // Reports whether word generation succeeded; errorMsg is passed to the builder as given on
        // either outcome.
        Map<String, Object> contextMsg = ResultVoHelper.buildGenerateWord(context, success, errorMsg);
        doPush(context, contextMsg);
    }
}
