/*
 * Takes a raw LLM callback and turns it into a parsed message that is sent to the flow handlers,
 * or into a final error message. process rebuilds the CallbackContext, checks the stop signals,
 * routes a non-OK error code as a final message, and otherwise has the stream or sync processor
 * fill the context's parsed message before routing it. The cache manager's send-stop flag and the
 * per-session "flowCancelled" cache entry are shared with other callbacks of the same task. Any
 * exception leads to one more attempt to route an error message.
 */
package kd.ai.gai.core.engine.llm.callback;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.handler.LLMActionHandler;
import kd.ai.gai.core.engine.handler.StopStreamHandler;
import kd.ai.gai.core.engine.llm.model.LLMResponseData;
import kd.ai.gai.core.engine.message.QueryEntityCallbackMessage;
import kd.ai.gai.core.engine.message.RepoReplyCallbackMessage;
import kd.ai.gai.core.engine.message.llmcallback.LLMActionCallbackMessage;
import kd.ai.gai.core.engine.message.llmcallback.LLMParsedMessage;
import kd.ai.gai.core.engine.message.llmcallback.LLMRawMessage;
import kd.ai.gai.core.flow.runtime.FlowEngine;
import kd.ai.gai.core.service.LlmServiceFactory;
import kd.ai.gai.core.service.agent.AgentServiceService;
import kd.ai.gai.core.service.llm.LlmService;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

/**
 * LLM回调消息处理器
 */
public class LLMCallbackProcessor {
    private static final Log logger = LogFactory.getLog(LLMCallbackProcessor.class);

    public static void process(LLMRawMessage result) {
        try {
            //回调上下文
            CallbackContext callbackContext = CallbackContext.restoreCallbackContext(result);
            // With no restorable context there is nowhere to deliver the message, so it is dropped
            // without any error.
            if (callbackContext == null) {
                return;
            }
            // The flag is read before isTaskStop, which may set it. Comparing the value before and
            // after shows whether this call marked the stop.
            boolean stopSent = callbackContext.getCacheManager().isSendStop();
            //判断当前任务是否已停止
            if (LLMCallbackProcessor.isTaskStop(result, callbackContext)) {
                logger.info(String.format("任务[%s] 已停止，不再发送消息。", callbackContext.getTaskId()));
                // Only the call that flips the flag sends the stop message, so a stop-stream error
                // is routed once per task. isTaskStop has already set the STOP_STREAM code on
                // result, so handleCallbackError treats it as an error. The session-cancel path
                // leaves the flag unset and routes nothing here.
                if (!stopSent && callbackContext.getCacheManager().isSendStop()) {
                    handleCallbackError(result, callbackContext);
                }
                return;
            }
            //回调报错
            if (!handleCallbackError(result, callbackContext)) {
                processLLMResponse(result, callbackContext);
            }
        } catch (Exception e) {
            handleCallbackException(e, result);
        }
    }

    /**
     * The checks run in order: stop already sent, session cancelled, task already stopped or
     * status "stopped", SSE stopped for this session and trace id, then flow stopped. The
     * session-cancel path returns true without touching result or the flag, because
     * stopChatSession handles that stop itself.
     */
    public static boolean isTaskStop(LLMRawMessage result, CallbackContext callbackContext) {
        if (callbackContext.getCacheManager().isSendStop()) {
            return true;
        }
        String taskId = callbackContext.getTaskId();
        boolean isNeedStop = false;
        if (LLMCallbackProcessor.stopChatSession(callbackContext.getChatSessionId(), taskId, false)) {
            return true;
        }
        // When neither stop marker is present, the SSE and flow stop flags are checked. When
        // either marker is present, the task counts as stopped at once.
        if (!StopStreamHandler.isTaskStopped(taskId) && !"stopped".equals(result.getStatus())) {
            if (StopStreamHandler.isSSEStopped(callbackContext.getChatSessionId(), RequestContext.get().getTraceId())) {
                logger.info(" SEStop task : {} .", taskId);
                StopStreamHandler.stopTask(taskId);
                isNeedStop = true;
            } else if (callbackContext.getLlmParsedMessage().getFlowId() != 0
                    && StopStreamHandler.isStopped(callbackContext.getChatSessionId(),
                    callbackContext.getLlmParsedMessage().getFlowId())) {
                logger.warn(String.format("flow %s is stopped. task:%s", callbackContext.getLlmParsedMessage().getFlowId(), taskId));
                StopStreamHandler.stopTask(taskId);
                isNeedStop = true;
            }
        } else {
            logger.info("task : {} is stopped.", taskId);
            isNeedStop = true;
        }
        // The raw message's error fields are rewritten so that a later handleCallbackError call
        // routes it as a stop-stream error.
        if (isNeedStop) {
            result.setErrCode(Errors.STOP_STREAM.getCode());
            result.setErrMsg(Errors.STOP_STREAM.getMessage());
            //标记已发送stop消息
            callbackContext.getCacheManager().markSendStop();
        }
        return isNeedStop;
    }

    /**
     * A stop happens only when the cached "flowCancelled" string parses as true; a missing or
     * empty entry returns false. The task id must be numeric, because Long.parseLong throws on
     * anything else.
     */
    public static boolean stopChatSession(String chatSessionId, String taskId, boolean stopStream) {
        String flowCancelled = FlowCacheData.getCache(chatSessionId, "flowCancelled");
        //是否执行停止
        if (StringUtils.isNotEmpty(flowCancelled) && Boolean.parseBoolean(flowCancelled)) {
            // stop
            if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(taskId)) {
                LlmService.stopGpt(Long.parseLong(taskId));
            }
            Context context = FlowCacheData.getContext(chatSessionId);
            // The chat is stopped even when taskId is empty; in that case only the LLM call is
            // skipped.
            FlowEngine.stopChat(context, taskId, "0");
            return true;
        }
        return false;
    }

    private static void processLLMResponse(LLMRawMessage result, CallbackContext callbackContext) {
        // The executor is chosen by the prompt's LLM and the raw message's stream flag. The stream
        // or sync branch below follows the context's flag instead.
        LlmService helper = LlmServiceFactory.getExecutor(callbackContext.getPrompt().getLlm(), result.isStream());
        LLMResponseData responseData;
        if (callbackContext.isStream()) {
            // 处理流式请求
            responseData = LLMStreamResponseProcess.processStreamResponse(result, callbackContext, helper);
        } else {
            // 处理同步请求
            responseData = LLMSyncResponseProcess.processNonStreamResponse(result, callbackContext, helper);
        }
        // 处理无效响应
        if (responseData == null) {
            return;
        }
        // 转换成parsedmessage
        responseData.convertToParsedMessage(callbackContext.getLlmParsedMessage());
        // Cancellation is checked again after parsing, so a session cancelled in the meantime
        // receives no further message.
        if (stopChatSession(callbackContext.getChatSessionId(), callbackContext.getTaskId(), result.isStream())) {
            return;
        }
        routeCallback(callbackContext.getLlmParsedMessage(), callbackContext.getChatSessionId());
    }

    /**
     * 请求失败的处理
     */
    private static boolean handleCallbackError(LLMRawMessage result, CallbackContext context) {
        if (!Errors.OK.getCode().equals(result.getErrCode())) {
            long time = System.currentTimeMillis();
            logger.info("LLMToken callback error,errorCode:{},time:{},taskId:{}", result.getErrCode(), time, context.getTaskId());
            // 记录首token时间
            context.getCacheManager().setFirstTokenTime(time);
            context.getLlmParsedMessage().setEnd(true);
            context.getLlmParsedMessage().setErrCode(result.getErrCode());
            context.getLlmParsedMessage().setErrMsg(result.getErrMsg());
            routeCallback(context.getLlmParsedMessage(), context.getChatSessionId());
            logger.info("task : {} is error {} -- {}.", context.getTaskId(), result.getErrCode(), result.getErrMsg());
            return true;
        }
        return false;
    }


    /**
     * 回调类型路由
     */
    private static void routeCallback(LLMParsedMessage llmParsedMessage, String chatSessionId) {
        //回调类型
        if (AgentServiceService.isNewFlowEngine()) {
            llmHandlerCallback(llmParsedMessage, chatSessionId);
        } else {
            HandlerFactory.callback(llmParsedMessage);
        }
    }

    /**
     * 处理异常情况
     */
    private static void handleCallbackException(Exception e, LLMRawMessage result) {
        String taskId = String.valueOf(result.getId());
        logger.error("gai LLM callback 异步调用出错。taskId: {}", taskId, e);
        try {
            CallbackContext context = CallbackContext.restoreCallbackContext(result);
            if (e instanceof KDBizException) {
                String errCode = ((KDBizException) e).getErrorCode().getCode();
                // A KDBizException without its own error code falls back to the LLM_ERROR code.
                errCode = kd.bos.dataentity.utils.StringUtils.isEmpty(errCode) ? Errors.getLLM_ERROR().getCode() : errCode;
                context.getLlmParsedMessage().setErrCode(errCode);
            } else {
                context.getLlmParsedMessage().setErrCode(Errors.getLLM_ERROR().getCode());
            }
            context.getLlmParsedMessage().setErrMsg(e.getMessage());
            context.getLlmParsedMessage().setEnd(true);
            // A cancelled session gets no error message, as in processLLMResponse.
            if (LLMCallbackProcessor.stopChatSession(context.getChatSessionId(), context.getTaskId(), result.isStream())) {
                return;
            }
            routeCallback(context.getLlmParsedMessage(), context.getChatSessionId());
        } catch (Exception ex) {
            logger.error("异常处理过程中发生二次异常，taskId: {}", taskId, ex);
        }
    }

    /**
     * Each message subtype goes to its own LLMActionHandler entry point. Any other type falls back
     * to HandlerFactory.callback.
     */
    public static void llmHandlerCallback(LLMParsedMessage llmParsedMessage, String chatSessionId) {
        if (llmParsedMessage instanceof LLMActionCallbackMessage) {
            LLMActionCallbackMessage llmActionCallbackMessage = (LLMActionCallbackMessage) llmParsedMessage;
            LLMActionHandler.promptNodeCallBack(llmActionCallbackMessage);
        } else if (llmParsedMessage instanceof RepoReplyCallbackMessage) {
            RepoReplyCallbackMessage repoReplyCallbackMessage = (RepoReplyCallbackMessage) llmParsedMessage;
            LLMActionHandler.doCallback(repoReplyCallbackMessage);
        } else if (llmParsedMessage instanceof QueryEntityCallbackMessage) {
            QueryEntityCallbackMessage queryEntityCallbackMessage = (QueryEntityCallbackMessage) llmParsedMessage;
            LLMActionHandler.doQueryEntityCallback(queryEntityCallbackMessage);
        } else {
            HandlerFactory.callback(llmParsedMessage);
        }
    }
}
