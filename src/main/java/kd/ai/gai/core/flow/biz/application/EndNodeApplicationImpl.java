/*
 * Finishes a flow run when its end node executes. It pushes the output parameters to the chat and
 * caches a Result with status END, with the same outputs as its data, under a key built from the
 * session and flow definition ids. It then releases the cluster waiter on that key. After that it
 * stores flow variables and session variables and pushes a waiting-done message. It then clears
 * every node's cached data and the flow entry, clears the indicator cache, aggregates report
 * messages and reports an OK user feedback event. The result is put in the cache before the key is
 * released.
 */
package kd.ai.gai.core.flow.biz.application;

import com.alibaba.fastjson.JSON;

import kd.ai.gai.core.domain.op.UserFeedbackEventParams;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.End;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.enuz.op.UserFeedbackTypeEnum;
import kd.ai.gai.core.flow.chat.FlowMessageSystem;
import kd.ai.gai.core.flow.var.FlowVariableService;
import kd.ai.gai.core.flow.var.session.SessionVariableCacheManager;
import kd.ai.gai.core.flow.var.session.SessionVariableExtractor;
import kd.ai.gai.core.helper.ClusterWaiter;
import kd.ai.gai.core.service.agent.IndicatorService;
import kd.ai.gai.core.service.agent.ReportGenAgentService;
import kd.ai.gai.core.service.op.IUserFeedbackService;
import kd.ai.gai.flow.flow.core.Execution;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.KDDateUtils;

public class EndNodeApplicationImpl extends AbstractNodeApplication<End> {

    private static final Log log = LogFactory.getLog(EndNodeApplicationImpl.class);

    /**
     * 流程变量服务实例
     */
    private FlowVariableService flowVariableService;

    public EndNodeApplicationImpl(Context context, Flow gaiFlow, End action) {
        super(context, gaiFlow, action);
        this.flowVariableService = FlowVariableService.getInstance();
    }

    @Override
    protected void onApplicationInvoke(Execution e) {
        // The result always carries Errors.OK here; only its status and data are filled in below.
        Result flowResult = new Result(Errors.OK);

        // 发送消息
        FlowMessageSystem.getFlowMessagePusher(this).pushEndOutput(
                context, gaiFlow.getId(), toStringMap(getOutputParamMap(e)));

        // 设置执行状态
        flowResult.setStatus(Result.Status.END);
        // 设置执行结果
        flowResult.setData(toStringMap(getOutputParamMap(e)));
        // 添加流程执行结果
        final String key = String.format("%s_%s", context.getChatSessionId(), gaiFlow.getDefId());
        FlowCacheData.putCache(context.getChatSessionId(), key, JSON.toJSONString(flowResult));
        // 标记结束节点执行完毕
        ClusterWaiter.release(key);

        // 存储流程变量
        flowVariableService.storeFlowVariables(context.getChatSessionId(), e, gaiFlow);
        // 处理会话变量
        SessionVariableCacheManager.put(
                context.getChatSessionId(), SessionVariableExtractor.getSessionVariableData(e, gaiFlow));

        // This is pushed only after the result, flow variables and session variables have been
        // stored.
        FlowMessageSystem.getFlowMessagePusher(this).pushWaitingDone(context);

        // 清理流程缓存
        clearFlowCacheData(context, gaiFlow);

        // 清理指标缓存
        IndicatorService.clearIndicatorCache(context);

        // 汇总报告消息
        ReportGenAgentService.aggregateReportMessages(context);

        // The feedback event carries the slide environment, chat trace id, trace id, the OK type
        // id and the current time in milliseconds.
        IUserFeedbackService.create().reportUserFeedback(new UserFeedbackEventParams(context.getSlideenv(), context.getChatTraceId(), context.getTraceId(), UserFeedbackTypeEnum.OK.getId(), KDDateUtils.now().getTime()));
    }

    /**
     * Clears the start node's data, then each action's data, and finally the flow-level entry, all
     * scoped by the chat session id and the flow id.
     */
    private void clearFlowCacheData(Context context, Flow flow) {
        String chatSessionId = context.getChatSessionId();
        long flowId = flow.getId();
        FlowCacheData.clearFlowNodeData(chatSessionId, flowId, flow.getStart().getId());
        for (Action action : flow.getActions()) {
            FlowCacheData.clearFlowNodeData(chatSessionId, flowId, action.getId());
        }
        // 清理流程缓存
        FlowCacheData.clearFlow(chatSessionId, flowId);
    }
}
