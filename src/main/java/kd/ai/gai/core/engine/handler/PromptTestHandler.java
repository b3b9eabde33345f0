/*
 * Delivers prompt-test LLM results to the assistant page of the session's Context. On an error
 * code it pushes a formatted error carrying a trace id, logs the call and stops. Otherwise it
 * pushes reasoning and content, as stream chunks or in one piece, and writes the LLM log. It then
 * sends the bottom message with citation info for the playground service.
 */
package kd.ai.gai.core.engine.handler;

import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.EngineCache;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.IActionCallBack;
import kd.ai.gai.core.engine.message.llmcallback.PromptTestCallbackMessage;
import kd.ai.gai.core.service.PushMsgService;
import kd.ai.gai.core.trace.util.LogUtil;
import kd.ai.gai.core.trace.util.TraceUtil;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;

public class PromptTestHandler implements IActionCallBack<PromptTestCallbackMessage> {
    @Override
    public void callback(PromptTestCallbackMessage callbackMessage) {
        String chatSessionId = callbackMessage.getChatSessionId();
        // The Context must already be cached for this session id, since its page and session ids
        // are read at once.
        Context context = FlowCacheData.getContext(callbackMessage.getChatSessionId());
        String assistantPageId = context.getAssistantPageId();
        String rootPageId = context.getRootPageId();
        String globalSessionId = context.getGlobalSessionId();
        //推送内容用taskId来做顺序的标记
        String taskId = callbackMessage.getTaskId();
        //这里无需返回服务编码
        String flowId = "0";

        if (!Errors.OK.getCode().equals(callbackMessage.getErrCode())) {
            // The trace id is read from the app cache under a key suffixed with the task id; when
            // it is absent a new id is generated, so the error text always holds a number.
            String trace = EngineCache.getAppCache(taskId).get("llmTaskTraceId" + taskId, String.class);
            long traceId = StringUtils.isEmpty(trace) ? LogUtil.genTraceId() : Long.parseLong(trace);
            String errorMsg = String.format(GaiErrorCode.PROMPT_ERROR.getMsg(), traceId);
            PushMsgService.pushErrMsg(context, callbackMessage.getErrCode(), errorMsg);
            //异步调用大模型日志记录
            TraceUtil.saveAsyncLLMLog(context, callbackMessage);
            // Returning here also skips the bottom message sent at the end.
            return;
        }

        String llmValue = callbackMessage.getLlmValue();
        String llmThink = callbackMessage.getLlmThink();
        if (callbackMessage.isStream()) {
            //流式推送，需要识别推理和大模型输出
            if (callbackMessage.isEnd()) {
                //结束消息可能还带有最后一段内容，需要先推送
                if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(llmValue)) {
                    PushMsgService.pushStreamChat(context, taskId, flowId, callbackMessage.getSeqNo(), llmValue, false, callbackMessage.getSearchInfos());
                }
                //推送流式结束标识
                PushMsgService.pushStreamDown(context, taskId, flowId, callbackMessage.getLlmValue(), "", "0");
                //异步调用大模型日志记录
                TraceUtil.savePromptTestStreamAsyncLLMLog(context, callbackMessage);
            } else {
                if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(llmThink)) {
                    // Reasoning is pushed before content, and each non-empty part writes its own
                    // log entry, so a chunk with both is logged twice.
                    PushMsgService.pushStreamThinkChat(context, taskId, flowId, callbackMessage.getSeqNo(), llmThink, false, callbackMessage.getSearchInfos());
                    //异步调用大模型日志记录
                    TraceUtil.savePromptTestStreamAsyncLLMLog(context, callbackMessage);
                }
                if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(llmValue)) {
                    PushMsgService.pushStreamChat(context, taskId, flowId, callbackMessage.getSeqNo(), llmValue, false, callbackMessage.getSearchInfos());
                    //异步调用大模型日志记录
                    TraceUtil.savePromptTestStreamAsyncLLMLog(context, callbackMessage);
                }
            }
        } else {
            //非流式，一次性推理和大模型内容推送，不需要做开始结束标识
            if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(llmThink)) {
                // Non-stream results push reasoning and content in one piece each; the log is
                // written even when both are empty.
                PushMsgService.pushThinkChat(context, taskId, llmThink, callbackMessage.getSearchInfos());
            }
            if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(llmValue)) {
                PushMsgService.pushChat(context, taskId, llmValue, callbackMessage.getSearchInfos());
            }
            //异步调用大模型日志记录
            TraceUtil.savePromptTestStreamAsyncLLMLog(context, callbackMessage);
        }
        // gpt智能问答的服务编码是写死的
        LLMActionHandler.sendChatBottomMsg(context, "gai_gpt_playground", assistantPageId, rootPageId, globalSessionId, chatSessionId, taskId, callbackMessage.getFlowId() + "", ResManager.loadKDString("参考文件", "PromptTestHandler_0", "ai-gai-core"), callbackMessage.getCitationInfos());
    }
}
