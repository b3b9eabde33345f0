/*
 * Handles a user stopping a streamed answer, and keeps the cache flags that other code polls to
 * notice a stop. process marks the session's flow as cancelled and raises the stop flag for the
 * SSE request's trace id. It also marks the user's message cancelled, pushes a stop notice, clears
 * the pending ask-user entry, stops a named task and reports a STOP feedback event before ending
 * the flow. Each flag is the string "TRUE" in an app cache for the session or task, and the static
 * check methods compare against that exact value. removeStopFlag clears only the per-flow flag.
 */
package kd.ai.gai.core.engine.handler;

import kd.ai.gai.core.domain.op.UserFeedbackEventParams;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.EngineCache;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.IMessageHandler;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.message.StopStreamMessage;
import kd.ai.gai.core.enuz.op.UserFeedbackTypeEnum;
import kd.ai.gai.core.flow.runtime.FlowCancelManager;
import kd.ai.gai.core.service.PushMsgService;
import kd.ai.gai.core.service.agent.MessageService;
import kd.ai.gai.core.service.llm.LlmService;
import kd.ai.gai.core.service.op.IUserFeedbackService;
import kd.bos.context.RequestContext;
import kd.bos.entity.cache.IAppCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.KDDateUtils;
import kd.bos.util.StringUtils;

public class StopStreamHandler implements IMessageHandler<StopStreamMessage> {

    private static final Log logger = LogFactory.getLog(StopStreamHandler.class);

    @Override
    public Result process(Context context, StopStreamMessage message) {
        // The cancelled marker is written first, before any notice or flow end.
        FlowCacheData.putCache(context.getChatSessionId(), "flowCancelled", "true");

        stopSSEIterator(context.getChatSessionId(), message.getSseRequestTraceId());

        // A flow id of 0 means the message named no flow, so the context's current flow id is used
        // instead.
        if(message.getFlowId()==0){
            message.setFlowId(context.getFlowId());
        }

        // 将用户消息状态更新为已取消
        MessageService.updateUserMessage2Cancelled(context.getChatSessionId());

        PushMsgService.pushStopStream(context);
        // 重置提问用户输入的参数
        FlowCacheData.clearCache(context.getChatSessionId(), context.getChatSessionId()+ "_ASK_USER");
        // A task is stopped only when the message carries a non-empty task id.
        if (StringUtils.isNotEmpty(message.getTaskId())) {
            stopTask(message.getTaskId());
        }

        // 埋点
        IUserFeedbackService.create().reportUserFeedback(new UserFeedbackEventParams(
                context.getSlideenv(),
                context.getChatTraceId(),
                context.getTraceId(),
                UserFeedbackTypeEnum.STOP.getId(),
                KDDateUtils.now().getTime()
        ));

        // Only a real flow id gets cancelled through FlowCancelManager and the F_STOP_ flag that
        // isStopped reads; both branches end the flow with the same endFlow call.
        if (message.getFlowId() != 0) {
            FlowCancelManager.cancelFlow(context.getChatSessionId(), message.getFlowId());
            IAppCache sessionCache = EngineCache.getAppCache(context.getChatSessionId());
            sessionCache.put(getFlowStopFlagKey(message.getFlowId()), "TRUE");
            return FlowNextHandler.endFlow(context, message.getFlowId(), false, null);
        }else{
            return FlowNextHandler.endFlow(context, message.getFlowId(), false, null);
        }

    }


    private void stopSSEIterator(String chatSessionId, String sseRequestTraceId) {
        IAppCache sessionCache = EngineCache.getAppCache(chatSessionId);
        sessionCache.put(getSSEIteratorStopFlagKey(chatSessionId, sseRequestTraceId), "TRUE");
    }

    /**
     * Builds a key such as "SSE_STOP_s1_t9" for session "s1" and trace "t9", so each streaming
     * request of a session has its own flag.
     */
    private static String getSSEIteratorStopFlagKey(String chatSessionId, String sseRequestTraceId) {
        return String.format(String.format("SSE_STOP_%s_%s", chatSessionId, sseRequestTraceId));
    }

    /**
     * For flow 42 the key is "F_STOP_42"; it lives in the session's cache, so the same flow id in
     * another session is separate.
     */
    private static String getFlowStopFlagKey(long flowId) {
        return "F_STOP_" + flowId;
    }

    /**
     * The flag goes into a cache looked up by the task id itself. Only an all-digit id such as
     * "123" is also passed to LlmService.stopGpt; an id like "abc" only gets the flag. An
     * all-digit id too large for a long makes Long.parseLong throw NumberFormatException.
     */
    public static void stopTask(String taskId) {
        IAppCache taskCache = EngineCache.getAppCache(taskId);
        taskCache.put("stop_stream" + taskId, "TRUE");
        if(taskId.matches("\\d+")) {
            //如果该taskId为gpt的id则同步调用stop接口
            LlmService.stopGpt(Long.parseLong(taskId));
        }
    }
    /**
     * Returns false when no flag is stored or it holds anything other than "TRUE".
     */
    public static boolean isTaskStopped(String taskId) {
        IAppCache taskCache = EngineCache.getAppCache(taskId);
        return "TRUE".equals(taskCache.get("stop_stream" + taskId, String.class));
    }

    public static boolean isSSEStopped(String chatSessionId, String sseRequestTraceId) {
        IAppCache sessionCache = EngineCache.getAppCache(chatSessionId);
        return "TRUE".equals(sessionCache.get(getSSEIteratorStopFlagKey(chatSessionId, sseRequestTraceId), String.class));
    }

    /**
     * True when the flow was flagged or the SSE flag is set for the trace id of the current
     * RequestContext.
     */
    public static boolean isStopped(String chatSessionId, long flowId) {
        IAppCache sessionCache = EngineCache.getAppCache(chatSessionId);
        return "TRUE".equals(sessionCache.get(getFlowStopFlagKey(flowId), String.class))
                || isSSEStopped(chatSessionId, RequestContext.get().getTraceId());
    }

    /**
     * The SSE flag and the flowCancelled marker are left in place.
     */
    public static void removeStopFlag(String chatSessionId, long flowId) {
        IAppCache sessionCache = EngineCache.getAppCache(chatSessionId);
        sessionCache.remove(getFlowStopFlagKey(flowId));
    }

}
