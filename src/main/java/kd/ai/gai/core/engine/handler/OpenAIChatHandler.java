/*
 * Sends an OpenAI-style chat request to the LLM service and relays the model's answer back as
 * OpenAI-shaped JSON. In process, streaming requests cache the callback message, model number and
 * any trust-layer masking context under keys suffixed with the task id, and only the task id is
 * returned. Non-streaming requests get think, content, finish reason and tool calls straight back
 * in the result map. The callback method turns each callback message into reasoning, content,
 * finish-reason or error chunks. pushMessage publishes these chunks through the push handler of
 * the session's Context, which FlowCacheData must hold for the chat session id.
 */
package kd.ai.gai.core.engine.handler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONPath;
import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.ai.gai.core.domain.dto.FunctionCallResponse;
import kd.ai.gai.core.domain.dto.OpenAIChatParams;
import kd.ai.gai.core.domain.dto.TrustLayerContext;
import kd.ai.gai.core.domain.llm.base.LlmRoleContent;
import kd.ai.gai.core.domain.llm.base.Result2User;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.EngineCache;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.IActionCallBack;
import kd.ai.gai.core.engine.IMessageHandler;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.engine.message.OpenAIChatMessage;
import kd.ai.gai.core.engine.message.llmcallback.OpenAIChatCallBackMessage;
import kd.ai.gai.core.engine.openai.OpenAIChatData;
import kd.ai.gai.core.engine.openai.OpenAIError;
import kd.ai.gai.core.enuz.LlmRole;
import kd.ai.gai.core.enuz.chat.ResponseObject;
import kd.ai.gai.core.service.llm.chat.OpenAIChatService;
import kd.ai.gai.core.service.trusty.SensitiveCheckService;
import kd.ai.gai.core.sse.cache.LLMTokenSSEPublisher;
import kd.ai.gai.core.trace.util.LogUtil;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class OpenAIChatHandler implements IMessageHandler<OpenAIChatMessage>, IActionCallBack<OpenAIChatCallBackMessage> {

    private static final Log logger = LogFactory.getLog(OpenAIChatHandler.class);

    @Override
    public void callback(OpenAIChatCallBackMessage message) {
        // The whole callback message is serialized into the log, including any content it carries.
        logger.info(String.format("【GPT提示-OpenApi服务】OpenAIChat回调，回调信息：%s ", JSON.toJSONString(message)));
        // On a non-OK code nothing else is sent, because pushing an error publishes the error body
        // and then "[DONE]".
        if (!Errors.OK.getCode().equals(message.getErrCode())) {
            OpenAIError openAIError = buildErrorResponseData(message);
            pushMessage(message, openAIError);
            return;
        }
        String content = message.getLlmValue();
        String reasoningContent = message.getLlmThink();

        // An empty tool call list is treated as absent
        List<FunctionCallResponse> tools_call = message.getTools_call();
        if (tools_call != null && tools_call.isEmpty()) {
            // Nulling the list, instead of leaving it empty, makes the later check skip tool-only
            // pushes, and the deltas carry null rather than an empty array.
            message.setTools_call(null);
        }

        // Stays true only while neither reasoning nor content has been pushed for this callback.
        boolean isNoPush = true;
        // Reasoning is pushed before content, so a callback that carries both yields two chunks in
        // that order, each with the same tool calls attached.
        if (StringUtils.isNotEmpty(reasoningContent)) {
            isNoPush = false;
            OpenAIChatData reasoningContentData = buildAsyncChatResponseData(message, true);
            pushMessage(message, reasoningContentData);
        }
        if (StringUtils.isNotEmpty(content)) {
            isNoPush = false;
            OpenAIChatData contentData = buildAsyncChatResponseData(message, false);
            pushMessage(message, contentData);
        }

        // Nothing pushed yet: push the end message or a message carrying only tool calls
        if (isNoPush && (message.isEnd() || (message.getTools_call() != null && !message.getTools_call().isEmpty()))) {
            // On an end message or a non-stream message, pushMessage publishes only "[DONE]", not
            // this chunk.
            OpenAIChatData contentData = buildAsyncChatResponseData(message, false);
            pushMessage(message, contentData);
        }

        // Only streams get a separate finish-reason chunk; non-stream content chunks carry the
        // finish reason inside their choice instead.
        if (StringUtils.isNotEmpty(message.getFinish_reason()) && message.isStream()) {
            OpenAIChatData finishReasonData = buildFinishReasonResponseData(message);
            pushMessage(message, finishReasonData);
        }

    }

    @Override
    public Result process(Context context, OpenAIChatMessage message) {
        Result result = new Result();
        String chatSessionId = message.getChatSessionId();
        OpenAIChatParams openAIChatParams = message.getOpenAIChatParams();
        // Holds the session id and stream flag, gets the task id once the call returns, and is
        // serialized into the task cache for later streaming callbacks.
        OpenAIChatCallBackMessage callbackMessage = new OpenAIChatCallBackMessage();
        callbackMessage.setChatSessionId(chatSessionId);
        callbackMessage.setStream(openAIChatParams.getStream());

        // The trace id is generated here only to tag the log line below.
        long traceId = LogUtil.genTraceId();
        // In streaming mode this is replaced by the start time the service reports.
        long startLlm = System.currentTimeMillis();

        // The requested model field is used as the service number and cached under the
        // MsgSplit.LLM key.
        String serviceNumber = openAIChatParams.getModel();
        Result2User result2User = OpenAIChatService.chat(callbackMessage, openAIChatParams, message.getChatSessionId(), message.getLlm(), message.getOriginJsonInput());
        String taskId = result2User.getTaskId();
        // The task id is set before caching, so the cached JSON includes it.
        callbackMessage.setTaskId(taskId);

        if (openAIChatParams.getStream()) {
            // Log the waiting LLM time
            startLlm = result2User.getStartLlm();
            logger.info("LLMToken 开始调用LLM时间：{},traceId:{},taskId:{}", startLlm, traceId, taskId);

            // 异步调用回调缓存
            LocalMemoryCache taskCache = EngineCache.getLocalCache(taskId);
            // Every per-task key ends with the task id, so entries of concurrent tasks do not
            // collide.
            taskCache.put("llmTask" + taskId, JsonUtil.messageToJson(callbackMessage));
            taskCache.put("MsgSplit.LLM" + taskId, serviceNumber);
            logger.info("GAI 异步调用回调缓存，taskId({}),content：{}", taskId, JsonUtil.messageToJson(callbackMessage));

            TrustLayerContext trustLayerContext = result2User.getTrustLayerContext();

            // The masking context and the split flag are stored only when at least one masking
            // entry exists.
            if (trustLayerContext != null && trustLayerContext.getMaskingInfoList() != null && !trustLayerContext.getMaskingInfoList().isEmpty()) {
                taskCache.put("TrustLayer.MaskingContext" + taskId, JSON.toJSONString(trustLayerContext));
                taskCache.put("MsgSplit.Enable" + taskId, "true");
            }
            // Unlike the other keys, this one has no task-id suffix; it stores "true" or "false"
            // from the current sensitive-check setting.
            taskCache.put("TrustLayer.SensitiveCheck.Enable", String.valueOf(SensitiveCheckService.isNeedCheck()));
            // A streaming result carries only the task id; the text arrives later through
            // callback.
            result.setTaskId(taskId);
        } else {
            String think = result2User.getThink();
            String content = result2User.getContent();
            // Keys are taskId, think, llmValue, finish_reason and, when present, tool_calls;
            // values may be null.
            Map<String, String> data = new HashMap<>(2);
            data.put("taskId", taskId);
            data.put("think", think);
            data.put("llmValue", content);
            data.put("finish_reason", result2User.getFinish_reason());
            List<FunctionCallResponse> functionCallList = result2User.getFunctionCallResponseList();
            // Tool calls are flattened to a JSON string because the map is String-valued; an empty
            // list still becomes "[]" and is added.
            String functionCallListStr = functionCallList != null ? JSON.toJSONString(functionCallList) : null;
            if (functionCallListStr != null) {
                data.put("tool_calls", functionCallListStr);
            }
            result.setData(data);
        }
        // In both modes the error code and message come straight from the service result.
        result.setErrorCode(new ErrorCode(result2User.getCode(), result2User.getErrMsg()));
        result.setCallback(true);
        return result;
    }

    /**
     * Joins the non-blank contents of each role with a blank line, so user messages "a" and "b"
     * give "a\n\nb"; roles other than user, system, assistant and tool are ignored.
     */
    private LlmRoleContent parseMessageContent(List<OpenAIChatParams.RoleMessage> messages) {
        StringBuilder userSb = new StringBuilder();
        StringBuilder systemSb = new StringBuilder();
        StringBuilder assistantSb = new StringBuilder();
        StringBuilder toolSb = new StringBuilder();
        for (OpenAIChatParams.RoleMessage roleMessage : messages) {
            if (Objects.equals(roleMessage.getRole(), LlmRole.user.getValue())) {
                String userContent = roleMessage.getContent();
                if (StringUtils.isNotBlank(userContent)) {
                    if (userSb.length() != 0) {
                        userSb.append("\n\n");
                    }
                    userSb.append(userContent);
                }
            } else if (Objects.equals(roleMessage.getRole(), LlmRole.system.getValue())) {
                String systemContent = roleMessage.getContent();
                if (StringUtils.isNotBlank(systemContent)) {
                    if (systemSb.length() != 0) {
                        systemSb.append("\n\n");
                    }
                    systemSb.append(systemContent);
                }
            } else if (Objects.equals(roleMessage.getRole(), LlmRole.assistant.getValue())) {
                String historyContent = roleMessage.getContent();
                if (StringUtils.isNotBlank(historyContent)) {
                    if (assistantSb.length() != 0) {
                        assistantSb.append("\n\n");
                    }
                    assistantSb.append(historyContent);
                }
            } else if (Objects.equals(roleMessage.getRole(), LlmRole.tool.getValue())) {
                String toolContent = roleMessage.getContent();
                if (StringUtils.isNotBlank(toolContent)) {
                    if (toolSb.length() != 0) {
                        toolSb.append("\n\n");
                    }
                    // Tool content goes into the assistant buffer, because the result is built
                    // from only the user, system and assistant texts.
                    assistantSb.append(toolContent);
                }
            }
        }
        return new LlmRoleContent(userSb.toString(), systemSb.toString(), assistantSb.toString());
    }

    /**
     * Builds a single-choice chunk whose object is ASYNC for streams and SYNC otherwise, with the
     * creation time in epoch seconds and the LLM's number as the model.
     */
    private OpenAIChatData buildAsyncChatResponseData(OpenAIChatCallBackMessage message, boolean isThinking) {
        OpenAIChatData openAIChatData = new OpenAIChatData();
        openAIChatData.setId(message.getTaskId());
        if (message.isStream()) {
            openAIChatData.setObject(ResponseObject.ASYNC.getValue());
        } else {
            openAIChatData.setObject(ResponseObject.SYNC.getValue());
        }

        openAIChatData.setCreated(System.currentTimeMillis() / 1000L);
        openAIChatData.setModel(message.getLlm().getNumber());

        OpenAIChatData.Choice choice = new OpenAIChatData.Choice();
        if (isThinking) {
            // The delta carries either the reasoning or the content, never both, with role
            // "assistant" and the tool calls in each case.
            choice.setDelta(new OpenAIChatData.Delta(null, message.getLlmThink(), "assistant", message.getTools_call()));
        } else {
            choice.setDelta(new OpenAIChatData.Delta(message.getLlmValue(), null, "assistant", message.getTools_call()));
            if (!message.isStream()) {
                choice.setFinish_reason(message.getFinish_reason());
            }
        }
        openAIChatData.setChoices(Lists.newArrayList(choice));
        return openAIChatData;
    }

    private OpenAIChatData buildFinishReasonResponseData(OpenAIChatCallBackMessage message) {
        OpenAIChatData openAIChatData = new OpenAIChatData();
        openAIChatData.setId(message.getTaskId());
        // A finish-reason chunk is always marked ASYNC and has an empty delta, since it is built
        // only for streams.
        openAIChatData.setObject(ResponseObject.ASYNC.getValue());
        openAIChatData.setCreated(System.currentTimeMillis() / 1000L);
        openAIChatData.setModel(message.getLlm().getNumber());
        OpenAIChatData.Choice choice = new OpenAIChatData.Choice();
        choice.setFinish_reason(message.getFinish_reason());
        choice.setDelta(new OpenAIChatData.Delta(null, null, null));
        openAIChatData.setChoices(Lists.newArrayList(choice));
        return openAIChatData;
    }

    private OpenAIError buildErrorResponseData(OpenAIChatCallBackMessage message) {
        String errMsg = message.getErrMsg();
        try {
            // An error message that is already JSON with error.code, message and type is passed
            // through as-is; anything else, including text that fails to parse, falls to the
            // wrapper below.
            JSONObject paramJson = JSONObject.parseObject(errMsg);
            if (JSONPath.contains(paramJson, "$.error") && JSONPath.contains(paramJson, "$.error.code") && JSONPath.contains(paramJson, "$.error.message") && JSONPath.contains(paramJson, "$.error.type")) {
                return JSONObject.parseObject(errMsg, OpenAIError.class);
            }
        } catch (JSONException ignored) {
        }
        JSONObject param = new JSONObject();
        param.put("model", message.getLlm().getNumber());
        // The wrapper uses the raw message, the type "server_error", a param such as
        // {"model":"<llm number>"} and the callback's error code.
        return new OpenAIError(message.getErrMsg(), "server_error", param.toJSONString(), message.getErrCode());
    }

    private void pushMessage(OpenAIChatCallBackMessage message, Object responseData) {
        String responseStr = JSON.toJSONString(responseData);
        Context context = FlowCacheData.getContext(message.getChatSessionId());
        // Errors end the stream at once, whatever the stream flag, by publishing the body and then
        // "[DONE]".
        if (responseData instanceof OpenAIError) {
            logger.info("[ChatSessionId = {}] Error occurs, SSE push: {}", context.getChatSessionId(), responseStr);
            LLMTokenSSEPublisher.pub(context.getLlmTokenPushHandler(), responseStr);
            LLMTokenSSEPublisher.pubLast(context.getLlmTokenPushHandler(), "[DONE]");
            return;
        }
        // Only non-final streamed chunks are published; for end or non-stream messages the
        // response data is dropped and only "[DONE]" is sent.
        if (!message.isEnd() && message.isStream()) {
            logger.info("[ChatSessionId = {}] SSE push: {}", context.getChatSessionId(), responseStr);
            LLMTokenSSEPublisher.pub(context.getLlmTokenPushHandler(), responseStr);
        } else {
            LLMTokenSSEPublisher.pubLast(context.getLlmTokenPushHandler(), "[DONE]");
        }
    }

}
