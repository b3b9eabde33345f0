/*
 * Pushes the model answers of a prompt call to the chat session's receiver through PushMsgService,
 * using the Context cached for that session. An answer whose session has no cached context is only
 * logged. Error pieces are pushed as an error and logged with saveAsyncLLMLog; every other piece
 * is pushed and then passed to saveIfStreamAsyncLLMLog.
 */
package kd.ai.gai.core.engine.handler;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.IActionCallBack;
import kd.ai.gai.core.engine.message.llmcallback.MserviceLLMCallbackMessage;
import kd.ai.gai.core.service.PushMsgService;
import kd.ai.gai.core.trace.util.TraceUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

/**
 * Model answers of prompt calls made for another app's micro-service call. The chat context of
 * such a call carries where answers go (its callback URL or a micro-service CallBackInfo, or an
 * SSE publisher); everything pushed through PushMsgService reaches it. A stream is pushed piece
 * by piece and closed with stream-down and waiting-done; a whole answer is pushed at once; an
 * error is pushed as an error, which also closes the channel.
 */
public class MserviceLLMHandler implements IActionCallBack<MserviceLLMCallbackMessage> {

    private static final Log log = LogFactory.getLog(MserviceLLMHandler.class);

    /**
     * Flow id passed with every stream push of this handler.
     */
    private static final String NO_FLOW = "0";

    @Override
    public void callback(MserviceLLMCallbackMessage message) {
        String chatSessionId = message.getChatSessionId();
        Context context = FlowCacheData.getContext(chatSessionId);
        if (context == null) {
            log.error("no context for chat session {}, answer of task {} is dropped", chatSessionId, message.getTaskId());
            return;
        }
        String taskId = message.getTaskId();
        if (!Errors.OK.getCode().equals(message.getErrCode())) {
            // An error piece without a code is pushed with the LLM_ERROR code, so the receiver
            // always gets a code.
            String errCode = StringUtils.isEmpty(message.getErrCode()) ? Errors.getLLM_ERROR().getCode() : message.getErrCode();
            PushMsgService.pushErrMsg(context, errCode, message.getErrMsg());
            TraceUtil.saveAsyncLLMLog(context, message);
            return;
        }
        String llmValue = message.getLlmValue();
        String llmThink = message.getLlmThink();
        if (message.isStream()) {
            // Think is pushed before text, each only when non-empty, so an empty piece pushes
            // nothing unless it ends the stream.
            if (StringUtils.isNotEmpty(llmThink)) {
                PushMsgService.pushStreamThinkChat(context, taskId, NO_FLOW, message.getSeqNo(), llmThink, false, message.getSearchInfos());
            }
            if (StringUtils.isNotEmpty(llmValue)) {
                PushMsgService.pushStreamChat(context, taskId, NO_FLOW, message.getSeqNo(), llmValue, false, message.getSearchInfos());
            }
            if (message.isEnd()) {
                // The closing push carries the whole answer when allMsg is set, and otherwise this
                // piece's text, which may be empty.
                PushMsgService.pushStreamDown(context, taskId, NO_FLOW,
                        StringUtils.isNotEmpty(message.getAllMsg()) ? message.getAllMsg() : llmValue, "", "0");
                PushMsgService.pushWaitingDone(context);
            }
        } else {
            if (StringUtils.isNotEmpty(llmThink)) {
                PushMsgService.pushThinkChat(context, taskId, llmThink, message.getSearchInfos());
            }
            if (StringUtils.isNotEmpty(llmValue)) {
                PushMsgService.pushChat(context, taskId, llmValue, message.getSearchInfos());
            }
            // A whole answer is always followed by waiting-done, even when it had neither think
            // nor text.
            PushMsgService.pushWaitingDone(context);
        }
        TraceUtil.saveIfStreamAsyncLLMLog(context, message);
    }
}
