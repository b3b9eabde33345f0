/*
 * Finishes a flow run by collecting the end node's mapped output values, pushing them to the front
 * end and caching the final Result under the session and flow definition before releasing
 * ClusterWaiter on that key. It then stores flow variables and signals completion to the front
 * end. Next it clears the per-node and per-flow cache entries and writes the trace log and debug
 * values. Finally it clears the indicator cache and reports an OK user-feedback event.
 */
package kd.ai.gai.core.flow.application;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.domain.op.UserFeedbackEventParams;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.End;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.VarMapper;
import kd.ai.gai.core.engine.message.EndFlowMessage;
import kd.ai.gai.core.enuz.op.UserFeedbackTypeEnum;
import kd.ai.gai.core.flow.var.FlowVariableService;
import kd.ai.gai.core.helper.ClusterWaiter;
import kd.ai.gai.core.service.PushMsgService;
import kd.ai.gai.core.service.agent.IndicatorService;
import kd.ai.gai.core.service.op.IUserFeedbackService;
import kd.ai.gai.core.util.FlowUtils;
import kd.ai.gai.flow.debugger.DebuggerAction;
import kd.ai.gai.flow.flow.core.Execution;
import kd.ai.gai.flow.flow.core.VariableScope;
import kd.ai.gai.flow.flow.core.plugin.Application;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.KDDateUtils;

/**
 * description: 结束节点
 */
public class EndNodeApplication extends BaseNodeApplication implements Application, DebuggerAction {

    private static final Log log = LogFactory.getLog(EndNodeApplication.class);
    private Context context;
    private Flow gaiFlow;
    /**
     * Used only for its flow id when cached node data is cleared.
     */
    private EndFlowMessage message;
    private FlowVariableService flowVariableService = FlowVariableService.getInstance();

    public EndNodeApplication(Context context, Flow flow, EndFlowMessage message) {
        this.context = context;
        this.gaiFlow = flow;
        this.message = message;
    }

    @Override
    public void onAttachBreakpoint() {

    }

    @Override
    public void onDetachBreakpoint() {

    }

    @Override
    public void compile(VariableScope variableScope) {

    }

    @Override
    public void invoke(Execution e) {
        long startTs = System.currentTimeMillis();
        // Parent properties are loaded before getMemoryProperties reads the execution's properties
        // for the output mappings.
        FlowUtils.loadParentProperties(e);
        // 组装流程结果
        Result flowResult = new Result(Errors.OK);
        End end = gaiFlow.getEnd();
        List<VarMapper> outParamMap = end.getOutParamMap();
        Map<String, String> data = new HashMap<>(0);
        if (outParamMap != null && !outParamMap.isEmpty()) {
            Map<String, Object> properties = FlowUtils.getMemoryProperties(e);
            // Each output is looked up by its source node and variable name, and a missing or null
            // value becomes an empty string, so data never holds null. With no mappings, data
            // stays empty, setData is never called and the empty map is still pushed.
            for (VarMapper varMapper : outParamMap) {
                String name = FlowUtils.getPropertyName(varMapper.getOutNodeId(), varMapper.getOutVarName());
                Object obj = properties.get(name);
                String value = obj != null ? obj.toString() : "";
                data.put(varMapper.getInVarName(), value);
            }
            flowResult.setData(data);
            FlowUtils.setNodeProperties(e, end.getId(), data);
        }
        // 将流程最终结果推送到前端
        PushMsgService.pushEndOutput(context, gaiFlow.getId(), data);

        flowResult.setStatus(Result.Status.END);

        // 更新缓存
        String key = String.format("%s_%s", context.getChatSessionId(), gaiFlow.getDefId());
        FlowCacheData.putCache(context.getChatSessionId(), key, JSON.toJSONString(flowResult));
        ClusterWaiter.release(key);

        // 更新流程变量
        flowVariableService.storeFlowVariables(context.getChatSessionId(), e, gaiFlow);
        // 向前端发送"完成"指令
        PushMsgService.pushWaitingDone(context);

        // 清理流程缓存数据
        clearFlowCacheData(context, message, gaiFlow);
        // 记录日志
        End endAction = gaiFlow.getEnd();
        saveTraceLog(context, gaiFlow, endAction, null, startTs, flowResult.getData());
        // 缓存调试值
        cacheDebugVarValue(context, gaiFlow, gaiFlow.getEnd().getId(), e);
        // 清理指标缓存
        IndicatorService.clearIndicatorCache(context);

        // 上报用户反馈
        IUserFeedbackService.create().reportUserFeedback(new UserFeedbackEventParams(context.getSlideenv(), context.getChatTraceId(), context.getTraceId(), UserFeedbackTypeEnum.OK.getId(), KDDateUtils.now().getTime()));
    }

    /**
     * Clears cached data for the start node, every action and then the flow itself, using the flow
     * id carried by the message rather than the Flow object.
     */
    private void clearFlowCacheData(Context context, EndFlowMessage message, Flow flow) {
        String chatSessionId = context.getChatSessionId();
        long flowId = message.getFlowId();
        FlowCacheData.clearFlowNodeData(chatSessionId, flowId, flow.getStart().getId()); // 开始节点
        for (Action action : flow.getActions()) {
            FlowCacheData.clearFlowNodeData(chatSessionId, flowId, action.getId());
        }
        FlowCacheData.clearFlow(chatSessionId, flowId);
    }
}
