/*
 * Sends chat requests to a remote model service through DispatchServiceHelper and turns the
 * replies into Result2User objects or callback messages. chat checks the input for sensitive words
 * and prompt injection, masks the parameters, then either starts an asynchronous streaming task or
 * makes a synchronous call whose reply it parses, de-masks and checks again. openAIChatCallback
 * handles each asynchronous reply. It stops early for stopped tasks and errors; otherwise it joins
 * the streamed batches of one task through LocalMemoryCache entries keyed by that task id. Both
 * paths end by handing the callback message to the new flow engine or to HandlerFactory, whichever
 * AgentServiceService.isNewFlowEngine selects.
 */
package kd.ai.gai.core.service.llm.chat;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.domain.dto.FunctionCallResponse;
import kd.ai.gai.core.domain.dto.OpenAIChatParams;
import kd.ai.gai.core.domain.dto.Prompt;
import kd.ai.gai.core.domain.dto.TrustLayerContext;
import kd.ai.gai.core.domain.dto.TrustLayerResult;
import kd.ai.gai.core.domain.llm.LLMSearchInfo;
import kd.ai.gai.core.domain.llm.base.LlmRoleContent;
import kd.ai.gai.core.domain.llm.base.ModelResult;
import kd.ai.gai.core.domain.llm.base.ModelResultParam;
import kd.ai.gai.core.domain.llm.base.Result2User;
import kd.ai.gai.core.domain.llm.base.UserHistoryMessage;
import kd.ai.gai.core.engine.EngineCache;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.llm.callback.CallbackContext;
import kd.ai.gai.core.engine.llm.callback.LLMCallbackProcessor;
import kd.ai.gai.core.engine.llm.callback.LLMStreamResponseProcess;
import kd.ai.gai.core.engine.message.llmcallback.LLMRawMessage;
import kd.ai.gai.core.engine.message.llmcallback.OpenAIChatCallBackMessage;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.service.LlmServiceFactory;
import kd.ai.gai.core.service.agent.AgentServiceService;
import kd.ai.gai.core.service.llm.LlmService;
import kd.ai.gai.core.service.trusty.TrustLayerService;
import kd.ai.gai.core.util.StrUtils;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * AI助手 Service
 *
 */
public class OpenAIChatService {

    private static final Log logger = LogFactory.getLog(OpenAIChatService.class);

    /**
     * 以对话的方式调用LLM
     *
     */
    public static Result2User chat(OpenAIChatCallBackMessage callBackMessage, OpenAIChatParams openAIChatParams,
        String chatSessionId, LLM llm, String allInputJson) {
        // Records the model on the callback message, because openAIChatCallback later reads it
        // back with getLlm to choose the parser for each reply.
        callBackMessage.setLlm(llm);
        // The model field carries the service number. It is read out and then cleared, so it
        // travels as its own dispatch argument and is left out of paramJson.
        String serviceNumber = openAIChatParams.getModel();
        openAIChatParams.setModel(null);
        long startTrust = System.currentTimeMillis();
        // 敏感词和prompt注入
        logger.info("敏感词输入审查开始");
        // The input check runs on allInputJson alone, with an empty Prompt and an empty list. It
        // happens before any masking or model call.
        TrustLayerResult trustLayerResult = TrustLayerService.check(new Prompt(), null, null, allInputJson, new ArrayList<>());
        logger.info("敏感词输入审查结束");
        long endTrust = System.currentTimeMillis();
        // A failed input check makes no model call. It returns FAKE_OK with the check message as
        // both message and content, and the fixed string "100" in the task id position.
        if (null != trustLayerResult.getErrorCode()) {
            logger.error("敏感词审查不通过, chatSessionId: {}, 审查结果: errorCode = {}, errorMessage = {}", chatSessionId, trustLayerResult.getErrorCode(), trustLayerResult.getErrorMsg());
            return new Result2User(Errors.FAKE_OK.getCode(), trustLayerResult.getErrorMsg(), "100", trustLayerResult.getErrorMsg());
        }
        // The executor depends on the model and on the stream flag, so getStream must not be null
        // here or at the equals(true) test below. In this method only the synchronous branch uses
        // it.
        LlmService helper = LlmServiceFactory.getExecutor(llm, openAIChatParams.getStream());
        //数据脱敏
        TrustLayerService.startMasking();
        // The masking pass is bracketed by startMasking and endMasking. The context returned by
        // endMasking is what deMasking later uses to restore the masked values in the output.
        TrustLayerService.maskingSSELLMParam(openAIChatParams);
        TrustLayerContext trustLayerContext = TrustLayerService.endMasking();
        String userName = RequestContext.get().getUserName();
        //调用LLM获取结果
        String paramJson = JSON.toJSONString(openAIChatParams);
        long start = System.currentTimeMillis();
        if (openAIChatParams.getStream().equals(true)) {
            // These context entries name the cloud, app, service and method that the asynchronous
            // service is to notify. They also mark the call as streaming and unencrypted.
            Map<String, String> contextMap = new HashMap<>();
            contextMap.put("stream", String.valueOf(openAIChatParams.getStream()));
            contextMap.put("notify_ms_cloudid", "ai");
            contextMap.put("notify_ms_appid", "gai");
            contextMap.put("notify_ms_service_name", "GaiCallBackService");
            contextMap.put("notify_ms_method_name", "llmNotify");
            contextMap.put("isEncrypt", "false");
            Map<String, String> result = (Map<String, String>)DispatchServiceHelper.invokeBizService("ai", "aicc", "AiccService", "asyncService",new Object[]{contextMap, serviceNumber, paramJson});
            logger.info("用户({})调用AICC {} 异步服务执行结果 {} ，耗时 {}，LLM请求参数{}", userName, "asyncService", JSON.toJSON(result), System.currentTimeMillis() - start, paramJson);
            String errCode = result.get("errorCode");
            String errMsg = result.get("message");
            // Unlike the synchronous branch, which returns a non-OK errorCode inside the result, a
            // failed asynchronous start throws a KDBizException carrying the service's code and a
            // localized message.
            if (!Errors.OK.getCode().equals(errCode)) {
                throw new KDBizException(new ErrorCode(errCode, ResManager.loadKDString("AICC服务调用失败。%1$s", "OpenAIChatService_0", "ai-gai-core", new Object[]{errMsg})), new Object[0]);
            }
            String taskId = result.get("id");
            String content = result.get("result");
            // The streaming result holds only the task id and any initial result text. The trust
            // context, the parameter JSON and the timings are attached for the caller, because the
            // real content arrives later through callbacks.
            Result2User result2User = new Result2User(errCode, errMsg, taskId, content);
            result2User.setTrustLayerContext(trustLayerContext);
            result2User.setLlmParamString(paramJson);
            result2User.setStartTrust(startTrust);
            result2User.setEndTrust(endTrust);
            result2User.setStartLlm(start);
            return result2User;
        } else {
            // Synchronous branch: the reply comes back in one map, and errorCode, message, id and
            // result are read from it.
            Map<String, String> contextMap = new HashMap<>();
            contextMap.put("stream", "false");
            contextMap.put("isEncrypt", "false");
            Map<String, String> result = (Map<String, String>)DispatchServiceHelper.invokeBizService("ai", "aicc", "AiccService", "syncService",new Object[]{contextMap, serviceNumber, paramJson});
            logger.info("用户({})调用AICC {} 同步服务执行结果 {} ，耗时 {}，LLM请求参数{}", userName, "syncService", JSON.toJSON(result), System.currentTimeMillis() - start, paramJson);
            // These defaults are returned unchanged when errorCode is not OK: empty content and
            // think, null search info and finish reason, and an empty function call list.
            String content = "";
            String think = "";
            List<FunctionCallResponse> functionCallResponseList = new ArrayList<>(1);
            String taskId = result.get("id");
            String errMessage = result.get("message");
            String errorCode = result.get("errorCode");
            logger.info("敏感词审查日志, chatSessionId: {}, 审查结果: {}", chatSessionId, trustLayerResult.getErrorMsg());
            List<LLMSearchInfo> searchInfoList = null;
            String finishReason = null;
            if (Errors.OK.getCode().equals(errorCode)) {
                ModelResultParam resultParam = new ModelResultParam(false, result.get("result"));
                ModelResult modelResult = helper.getResult(resultParam);
                searchInfoList = modelResult.getSearchInfoList();
                finishReason = modelResult.getFinish_reason();
                // The think text is de-masked and checked before the content. A blocked think
                // returns at once, and the content is then never parsed.
                think = modelResult.getThink();
                // 思考过程中脱敏数据的恢复
                think = TrustLayerService.deMasking(think, trustLayerContext);
                //输出审核
                TrustLayerResult outThoughtCheckResult = TrustLayerService.checkOutput(think);
                // A blocked output returns FAKE_OK with the check message, in the same shape as
                // the input rejection. Only the model start time is set on it.
                if (null != outThoughtCheckResult.getErrorCode()) {
                    Result2User result2User = new Result2User(Errors.FAKE_OK.getCode(), outThoughtCheckResult.getErrorMsg(), "100", outThoughtCheckResult.getErrorMsg());
                    result2User.setStartLlm(start);
                    return result2User;
                }
                content = modelResult.getContent();
                // 脱敏数据的恢复
                content = TrustLayerService.deMasking(content, trustLayerContext);
                functionCallResponseList = modelResult.getFunctionCallResponseList();
                //输出审核
                TrustLayerResult outCheckResult = TrustLayerService.checkOutput(content);
                if (null != outCheckResult.getErrorCode()) {
                    Result2User result2User = new Result2User(Errors.FAKE_OK.getCode(), outCheckResult.getErrorMsg(), "100", outCheckResult.getErrorMsg());
                    result2User.setStartLlm(start);
                    return result2User;
                }
            }

            // This constructor also takes think, unlike the streaming result built above.
            Result2User result2User = new Result2User(errorCode, errMessage, taskId, think, content);
            result2User.setSearchInfoList(searchInfoList);
            result2User.setStartLlm(start);
            result2User.setFinish_reason(finishReason);
            result2User.setFunctionCallResponseList(functionCallResponseList);
            return result2User;
        }
    }

    /**
     * Handles one reply of an asynchronous model task. The reply is either an error, a streamed
     * batch identified by its sequence number, or a whole non-stream reply. In every case it fills
     * chatCallBackMessage and dispatches it, unless the task or the session has been stopped.
     */
    public static void openAIChatCallback(LLMRawMessage result, OpenAIChatCallBackMessage chatCallBackMessage) {
        String taskId = String.valueOf(result.getId());
        String chatSessionId = chatCallBackMessage.getChatSessionId();
        // taskCache is keyed by task id and holds the first-token time. appCache, opened below, is
        // keyed by chat session id and holds the stream buffers, whose keys end with the task id.
        LocalMemoryCache taskCache = EngineCache.getLocalCache(taskId);
        //判断任务是否停止
        CallbackContext callbackContext = new CallbackContext(taskId, taskCache, null, chatCallBackMessage, chatSessionId, null,false,result.isStream());
        // A stopped task is checked before any logging or parsing, so late batches for it are
        // dropped silently.
        if (LLMCallbackProcessor.isTaskStop(result, callbackContext)) {
            logger.info(String.format("任务[%s] 已停止，不再发送消息。", taskId));
            return;
        }

        logger.info("AICC 回调 LLMHandler {}", JSON.toJSON(result));
        LocalMemoryCache appCache = EngineCache.getLocalCache(chatSessionId);
        chatCallBackMessage.setTaskId(taskId);
        chatCallBackMessage.setErrCode(result.getErrCode());
        chatCallBackMessage.setErrMsg(result.getErrMsg());
        // Error replies skip parsing entirely. They still record the first-token time, then pass
        // the error code and message to the same handler routing used for normal replies.
        if (!Errors.OK.getCode().equals(result.getErrCode())) {
            long time = System.currentTimeMillis();
            logger.info("LLMToken callback error,errorCode:{},time:{},taskId:{}", result.getErrCode(), time, taskId);
            //处理错误回调时，也做一次保存。
            taskCache.put("task_first_token_time", String.valueOf(time));
            if (AgentServiceService.isNewFlowEngine()) {
                LLMCallbackProcessor.llmHandlerCallback(chatCallBackMessage, chatSessionId);
            } else {
                HandlerFactory.callback(chatCallBackMessage);
            }
            logger.info("task : {} is error {} -- {}.", taskId, result.getErrCode(), result.getErrMsg());
            return;
        }
        // Any exception while parsing becomes an error code on the message (see the catch). The
        // message is still dispatched afterwards rather than being lost.
        try {
            //解析回调，并补充到回调对象
            LLM llm = chatCallBackMessage.getLlm();
            boolean stream = result.isStream();
            ModelResult modelResult;
            LlmService helper = LlmServiceFactory.getExecutor(llm, stream);
            String msg = null;
            String think = null;
            String finishReason = null;
            boolean end;
            List<FunctionCallResponse> functionCallResponseList = new ArrayList<>(1);
            if (stream) {
                int seqNo = result.getStreamSeqNO();
                List<LLMSearchInfo> searchInfos = null;
                // Pre-parsed batches take content, think and search info directly. finishReason
                // stays null and the function call list stays empty for them.
                if (result.isParsedResult()) {
                    // 如果是已解析的结果，直接使用 getLlmValue()
                    msg = result.getLlmValue();
                    think = result.getLlmThinkValue();
                    searchInfos = result.getSearchInfoList();
                } else {
                    // 原有解析逻辑
                    List<String> lineList = result.getResult();
                    StringBuilder msgBuild = new StringBuilder();
                    StringBuilder thinkBuild = new StringBuilder();
                    boolean isEnd = false;
                    // Each raw line is parsed as one stream chunk. finishReason keeps the last
                    // non-null value seen in the batch.
                    for (String line : lineList) {
                        modelResult = helper.getResult(new ModelResultParam(true, line));
                        if (modelResult.getFinish_reason() != null) {
                            finishReason = modelResult.getFinish_reason();
                        }
                        // Entries without an id are pruned from the current list, and a new list
                        // is adopted only when the current one is empty. Example: line one gives
                        // [id "a"] and line two gives [no id]; the list stays [a]. If line one had
                        // no id, it is pruned and line two's list replaces it.
                        if (modelResult.getFunctionCallResponseList() != null) {
                            if (functionCallResponseList.size() > 0) {
                                Iterator<FunctionCallResponse> functionCallIterator = functionCallResponseList.iterator();
                                while (functionCallIterator.hasNext()) {
                                    FunctionCallResponse item = functionCallIterator.next();
                                    if (null == item || null == item.getId() || item.getId().isEmpty()) {
                                        functionCallIterator.remove();
                                    }
                                }
                            }
                            if (functionCallResponseList.isEmpty()) {
                                functionCallResponseList = modelResult.getFunctionCallResponseList();
                            }
                        }
                        // Content takes priority over think, so a chunk with both adds only
                        // content. A chunk with neither marks the batch as the end of the stream.
                        if (modelResult.getContent() != null) {
                            msgBuild.append(modelResult.getContent());
                        } else if (modelResult.getThink() != null) {
                            thinkBuild.append(modelResult.getThink());
                        } else {
                            isEnd = true;
                        }
                        // Only the first non-null search info list in the batch is kept.
                        if (searchInfos == null) {
                            searchInfos = modelResult.getSearchInfoList();
                        }
                    }
                    // 出现既无内容也无思考的行时视为结束消息，msg和think保持null。
                    // 同批次中已有的内容和思考先累加到缓存，随结束消息一并输出。
                    if (!isEnd) {
                        // Normal batch: msg and think become the joined chunk text. This may be an
                        // empty string, but never null.
                        think = thinkBuild.toString();
                        msg = msgBuild.toString();
                    } else {
                        // End batch: text that arrived before the end marker is appended to the
                        // buffers, and msg and think stay null. Example: lines "Hel", "lo", then
                        // the end marker add "Hello" to streamBuffer, and the end branch below
                        // sends it as the full message.
                        if (msgBuild.length() > 0) {
                            String bufferedMsg = (String) appCache.get("streamBuffer" + taskId);
                            appCache.put("streamBuffer" + taskId, (bufferedMsg == null ? "" : bufferedMsg) + msgBuild);
                        }
                        if (thinkBuild.length() > 0) {
                            String bufferedThink = (String) appCache.get("streamThinkBuffer" + taskId);
                            appCache.put("streamThinkBuffer" + taskId, (bufferedThink == null ? "" : bufferedThink) + thinkBuild);
                        }
                    }
                }
                logger.info("流式批次：  {}, msg:{},think:{}, searchInfo: {}", seqNo, msg, think, JSON.toJSONString(searchInfos));

                // Only batch 0 sets the first-token time and the search info list on the message.
                if (seqNo == 0) {
                    long first = System.currentTimeMillis();
                    taskCache.put("task_first_token_time", String.valueOf(first));
                    chatCallBackMessage.setSearchInfos(searchInfos);
                }
                // Batch 0 is never dropped here. Later batches are dropped only when they have no
                // function calls and needToBeDiscarded holds.
                if (functionCallResponseList.isEmpty() && needToBeDiscarded(msg, think, finishReason, result.getStatus()) && seqNo != 0) {// 抛弃不合法的结果
                    return;
                }
                String msgCached = (String) appCache.get("streamBuffer" + taskId);
                String thinkCached = (String) appCache.get("streamThinkBuffer" + taskId);
                // A batch with no text, nothing buffered and no finish reason is dropped. This
                // also drops an end marker that arrives before any text.
                if (StringUtils.isEmpty(msg) && StringUtils.isEmpty(think) && StringUtils.isEmpty(msgCached) && StringUtils.isEmpty(thinkCached)
                    && StringUtils.isEmpty(finishReason)) {
                    return;
                }
                //去掉文本前面的\n\n\n\n\n
                Object hasThinkObj = appCache.get("streamHasThink" + taskId);
                // streamHasThink is set once think text first appears for the task. After that it
                // stays true and enables the newline handling below.
                boolean hasThink = hasThinkObj != null && (Boolean) hasThinkObj;
                if (!hasThink && StringUtils.isNotEmpty(think)) {
                    hasThink = true;
                    appCache.put("streamHasThink" + taskId, hasThink);
                }
                // Leading newlines are trimmed only from the first think chunk, while the think
                // buffer is still empty. If nothing is left and there is no content, the batch is
                // dropped.
                if (hasThink && StringUtils.isEmpty(thinkCached) && StringUtils.isNotEmpty(think)) {
                    think = StrUtils.clearStartNewLine(think);
                    if (StringUtils.isEmpty(think) && StringUtils.isEmpty(msg)) {
                        return;
                    }
                }
                // 检查think是否以\n结束，如果是，则不发送，避免发送\n后，\n\n后面的消息不发送。
                if (hasThink && StringUtils.isNotEmpty(think)) {
                    // One trailing newline is held back under streamThinkNewLine and put in front
                    // of the next think chunk that does not end in a newline. Example: "abc\n"
                    // sends "abc", then "def" sends "\ndef".
                    if (StringUtils.endsWith(think, "\n")) {
                        appCache.put("streamThinkNewLine" + taskId, "\n");
                        think = think.substring(0, think.length() - 1);
                        if (StringUtils.isEmpty(think) && StringUtils.isEmpty(msg)) {
                            return;
                        }
                    } else {
                        String thinkNewLineCached = (String) appCache.get("streamThinkNewLine" + taskId);
                        if (StringUtils.isNotEmpty(thinkNewLineCached)) {
                            appCache.remove("streamThinkNewLine" + taskId);
                            think = String.format("\n%s", think);
                        }
                    }
                }
                // Leading newlines are trimmed from content only until the content buffer has
                // text.
                if (StringUtils.isEmpty(msgCached) && StringUtils.isNotEmpty(msg)) {
                    msg = StrUtils.clearStartNewLine(msg);
                    if (StringUtils.isEmpty(msg) && StringUtils.isEmpty(think)) {
                        return;
                    }
                }
                // Both values are null only for the end marker (or a pre-parsed batch carrying
                // neither). The full buffered text is then sent as the message.
                if (msg == null && think == null) {// 批次结束消息
                    end = true;
                    msg = (String) appCache.get("streamBuffer" + taskId);
                    String allThink = (String) appCache.get("streamThinkBuffer" + taskId);
                    String streamRepoBuffer = (String) appCache.get("streamRepoBuffer" + taskId);
                    // Any text in streamRepoBuffer is appended after the buffered content to form
                    // allMsg. Missing parts count as empty strings.
                    String allChatMsg = (msg == null ? "" : msg) + (streamRepoBuffer != null ? streamRepoBuffer : "");
                    chatCallBackMessage.setAllMsg(allChatMsg);
                    chatCallBackMessage.setAllThink(allThink);
                    // The complete content and think text are saved against the task id before the
                    // final message is dispatched.
                    LLMStreamResponseProcess.saveAiccTaskInfo(taskId, chatCallBackMessage.getAllMsg(), chatCallBackMessage.getAllThink());
                    chatCallBackMessage.setSeqNo(result.getStreamSeqNO());
                } else {// 上中批次的消息处理。
                    // For a middle batch, the message carries only this batch's chunk, while the
                    // buffers grow. Think is appended whenever it is non-empty.
                    end = false;
                    String streamThinkBuffer = (String)appCache.get("streamThinkBuffer" + taskId);
                    streamThinkBuffer = null == streamThinkBuffer ? "" : streamThinkBuffer;
                    //先将think累加保存,在page判断是否展示
                    if (StringUtils.isNotEmpty(think)) {
                        appCache.put("streamThinkBuffer" + taskId, streamThinkBuffer + think);
                    }
                    String streamBuffer = (String)appCache.get("streamBuffer" + taskId);
                    streamBuffer = null == streamBuffer ? "" : streamBuffer;
                    //实时防打印，仅文本，流程类型不进行防打印，因为占位置导致流程信息中断
                    if (null != msg){
                        // Content that mentions function or tool call markers is not accumulated.
                        // Instead the buffer is overwritten with the literal "functioncall", and
                        // plain text appends as usual.
                        if (!msg.contains("function.name") && !msg.contains("function.arguments") && !msg.contains("function_call")
                                && !msg.contains("tool_call")) {
                            appCache.put("streamBuffer" + taskId, streamBuffer + msg);
                        } else {
                            appCache.put("streamBuffer" + taskId, "functioncall");
                        }
                    }
                    chatCallBackMessage.setSeqNo(result.getStreamSeqNO());
                }
            } else {
                // A non-stream reply is always final. The first-token time is still set when its
                // sequence number is 0.
                end = true;
                int seqNo = result.getStreamSeqNO();
                if (seqNo == 0) {
                    long first = System.currentTimeMillis();
                    logger.info("LLMToken set no stream first token return time:{},taskId:{}", first, taskId);
                    taskCache.put("task_first_token_time", String.valueOf(first));
                }

                // The first raw line is parsed even when the reply is pre-parsed, so getResult
                // must hold at least one entry in either case.
                modelResult = helper.getResult(new ModelResultParam(false, result.getResult().get(0)));
                if (result.isParsedResult()) {
                    // 如果是已解析的结果，直接使用 getLlmValue()
                    msg = result.getLlmValue();
                    // Pre-parsed replies leave finishReason null and the function call list empty,
                    // just as on the streaming path.
                    think = result.getLlmThinkValue();
                } else {
                    // 原有解析逻辑
                    msg = modelResult.getContent();
                    think = modelResult.getThink();
                    finishReason = modelResult.getFinish_reason();
                    functionCallResponseList = modelResult.getFunctionCallResponseList();
                }
                // Leading newlines are trimmed from the whole reply. Only allThink is set here,
                // while allMsg is left as it was.
                msg = StrUtils.clearStartNewLine(msg);
                think = StrUtils.clearStartNewLine(think);
                chatCallBackMessage.setAllThink(think);
            }
            // These fields are written on every successful parse, so the handler sees stream, end
            // flag, text, finish reason and tool calls together.
            chatCallBackMessage.setStream(stream);
            chatCallBackMessage.setEnd(end);
            chatCallBackMessage.setLlmValue(msg);
            chatCallBackMessage.setLlmThink(think);
            chatCallBackMessage.setFinish_reason(finishReason);
            chatCallBackMessage.setTools_call(functionCallResponseList);
        } catch (Exception e) {
            // A KDBizException keeps its own error code unless that code is empty. Every other
            // exception maps to LLM_ERROR, and in all cases the exception message becomes errMsg.
            logger.error("gai LLM callback 异步调用出错。", e);
            if (e instanceof KDBizException) {
                String errCode = ((KDBizException)e).getErrorCode().getCode();
                errCode = StringUtils.isEmpty(errCode) ? Errors.LLM_ERROR.getCode() : errCode;
                chatCallBackMessage.setErrCode(errCode);
            } else {
                chatCallBackMessage.setErrCode(Errors.LLM_ERROR.getCode());
            }
            chatCallBackMessage.setErrMsg(e.getMessage());
        }
        //判断停止
        if (LLMCallbackProcessor.stopChatSession(chatSessionId, taskId, true)) {
            // A stopped session is checked after parsing, so the buffers may already hold this
            // batch's text when dispatch is skipped.
            return;
        }
        // Routing matches the error path above: the new flow engine when enabled, otherwise
        // HandlerFactory.
        if (AgentServiceService.isNewFlowEngine()) {
            LLMCallbackProcessor.llmHandlerCallback(chatCallBackMessage, chatSessionId);
        } else {
            HandlerFactory.callback(chatCallBackMessage);
        }
    }

    /**
     * Wraps the assistant content in a one-element history list, leaving the user side of the
     * message unset.
     */
    private static List<UserHistoryMessage> buildHistoryList(LlmRoleContent llmRoleContent) {
        UserHistoryMessage userHistoryMessage = new UserHistoryMessage();
        userHistoryMessage.setAssistant(llmRoleContent.getAssistantContent());
        return Lists.newArrayList(userHistoryMessage);
    }

    /**
     * True only when msg and think are both non-null empty strings, the finish reason is empty and
     * the status is not "success". The end marker, with null msg, is never discarded by this
     * check.
     */
    private static boolean needToBeDiscarded(String msg, String think, String finishReason, String status) {
        return msg != null && msg.isEmpty() && think != null && think.isEmpty() && StringUtils.isEmpty(finishReason) && !"success".equals(status);
    }

}
