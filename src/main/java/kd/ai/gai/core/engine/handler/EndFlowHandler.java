/*
 * Finishes a running flow for a chat session. process looks up the flow in FlowCacheData, builds
 * the final Result from the end node's output mappings or from the message's error code, and
 * stores it as JSON under "sessionId_defId". Only then does it stop the runtime and release
 * ClusterWaiter on that same key, so a released waiter finds the result already cached. It then
 * tells the front end waiting is over, clears the flow's node data and cached flow, and runs the
 * session's indicator clean-up and report aggregation.
 */
package kd.ai.gai.core.engine.handler;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.IMessageHandler;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.VarMapper;
import kd.ai.gai.core.engine.message.EndFlowMessage;
import kd.ai.gai.core.flow.runtime.FlowEngine;
import kd.ai.gai.core.helper.ClusterWaiter;
import kd.ai.gai.core.service.PushMsgService;
import kd.ai.gai.core.service.agent.IndicatorService;
import kd.ai.gai.core.service.agent.ReportGenAgentService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * @description: 结束流程节点
 */
public class EndFlowHandler implements IMessageHandler<EndFlowMessage> {
    private static final Log log = LogFactory.getLog(EndFlowHandler.class);

    @Override
    public Result process(Context context, EndFlowMessage msg) {
        Flow flow = FlowCacheData.getFlowById(context.getChatSessionId(), msg.getFlowId());
        // A flow missing from the cache is still reported to the front end as finished, but no
        // result is stored and no waiter is released.
        if (flow == null) {
            log.error("flow {} 不存在，缓存被清除", msg.getFlowId());
            PushMsgService.pushWaitingDone(context);
            return new Result(Errors.OK);
        }

        Result flowResult;
        // An error end carries only the error code; output mappings are skipped.
        if (msg.isError()) {
            flowResult = new Result(msg.getErrorCode());
        } else {
            flowResult = new Result(Errors.OK);
            // 获取输出参数to远程调用方
            List<VarMapper> outParamMap = flow.getEnd().getOutParamMap();
            if (outParamMap != null && !outParamMap.isEmpty()) {
                Map<String, String> data = new HashMap<>(outParamMap.size());
                // Each mapper copies one variable of one node into the result under a new name:
                // outNodeId 7, outVarName "answer", inVarName "reply" gives {reply: node 7's
                // answer}; a variable missing from that node's data maps to null.
                for (VarMapper varMapper : outParamMap) {
                    Map<String, String> outDataMap = FlowCacheData.getFlowNodeData(
                            context.getChatSessionId(),
                            flow.getId(),
                            varMapper.getOutNodeId());
                    data.put(varMapper.getInVarName(), outDataMap.get(varMapper.getOutVarName()));
                }
                flowResult.setData(data);
            }
        }
        flowResult.setStatus(Result.Status.END);
        // 更新缓存中流程运行结果
        String key = String.format("%s_%s", context.getChatSessionId(), flow.getDefId());
        FlowCacheData.putCache(context.getChatSessionId(), key, JSON.toJSONString(flowResult));

        // 流程终止运行时
        terminateRuntime(context, flow);

        // 释放等待该流程结果的调用方
        ClusterWaiter.release(key);

        // 向前端推送等待结束
        PushMsgService.pushWaitingDone(context);

        // 清除临时缓存
        clearFlowCacheData(context, msg, flow);

        // 清除决策Agent指标暂存
        IndicatorService.clearIndicatorCache(context);

        // 派发并聚合 ReportGenAgent 的消息
        ReportGenAgentService.aggregateReportMessages(context);

        return flowResult;
    }

    private static void terminateRuntime(Context context, Flow flow) {
        FlowEngine.terminateFlow(context.getChatSessionId(), flow.getId());
    }

    /**
     * Node data is cleared for the start node and every action node, keyed by the message's flow
     * id, then the flow itself and the session's _ASK_USER entry.
     */
    private void clearFlowCacheData(Context context, EndFlowMessage msg, Flow flow) {
        String chatSessionId = context.getChatSessionId();
        long flowId = msg.getFlowId();
        FlowCacheData.clearFlowNodeData(chatSessionId, flowId, flow.getStart().getId());
        for (Action action : flow.getActions()) {
            FlowCacheData.clearFlowNodeData(chatSessionId, flowId, action.getId());
        }
        FlowCacheData.clearFlow(chatSessionId, flowId);
        FlowCacheData.clearCache(context.getChatSessionId(), context.getChatSessionId() + "_ASK_USER");
    }
}
