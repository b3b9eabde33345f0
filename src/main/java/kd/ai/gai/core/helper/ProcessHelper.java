/*
 * Starts a flow for an agent and blocks until the flow's end node delivers a result or the wait
 * times out. The result passes through two shared stores named by one key built from the session
 * id and process id: the session's flow cache holds the result, and the ClusterWaiter key of the
 * same name is released, possibly from another node. Both are cleared before the start, so a
 * previous call's result or release is not mistaken for this one. The method then waits in slices
 * of at most one second, so a stopped flow is noticed, and finally clears the cached result and
 * converts it with toResult.
 */
package kd.ai.gai.core.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.message.StartFlowMessage;
import kd.ai.gai.core.flow.runtime.FlowEngine;
import kd.ai.gai.core.service.agent.AgentServiceService;
import kd.ai.gai.core.service.config.GaiParamConfigService;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 同步调用任务流：在给定会话中启动流程，等流程走到结束节点后返回它的结果（结束节点把结果放在会话缓存
 * "会话id_流程id" 下并释放同名的等待）。用于智能体把任务流当作工具调用。
 */
public final class ProcessHelper {

    private static final Log log = LogFactory.getLog(ProcessHelper.class);

    /**
     * Error code of a call whose flow was stopped by the user.
     */
    public static final String CANCEL_CODE = "cancell";

    private ProcessHelper() {
    }

    /**
     * Runs the process in the chat session named by params' "chatSessionId" and waits for its
     * result. params are the flow's input parameters. The result is the end node's result (data
     * are the flow outputs), the start error, a "cancell" result when the flow was stopped, or a
     * timeout error after the flow await timeout.
     */
    public static Result agentCallProcess(long processId, String userInput, Map<String, String> params) {
        // Without params the call still runs, but with no chatSessionId it fails at once.
        Map<String, String> inParams = params == null ? new HashMap<>() : params;
        String chatSessionId = inParams.get("chatSessionId");
        if (StringUtils.isEmpty(chatSessionId)) {
            // Early failures are returned with the flow-timeout code and a localized message, not
            // thrown.
            return new Result(new ErrorCode(Errors.getFLOW_RUN_TIMEOUT().getCode(),
                    ResManager.loadKDString("调用任务流失败：会话id为空。", "ProcessHelper_0", "ai-gai-core")));
        }
        Context context = FlowCacheData.getContext(chatSessionId);
        if (context == null) {
            return new Result(new ErrorCode(Errors.getFLOW_RUN_TIMEOUT().getCode(),
                    ResManager.loadKDString("调用任务流失败：会话上下文不存在。", "ProcessHelper_1", "ai-gai-core")));
        }
        // E.g. session "s1" and process 42 give the key "s1_42", which names both the cached
        // result and the waiter.
        String key = String.format("%s_%s", chatSessionId, processId);
        // Cleared before the start, since the end node may finish and release before the wait
        // begins; clearing after the start could erase that result.
        FlowCacheData.clearCache(chatSessionId, key);
        ClusterWaiter.reset(key);

        StartFlowMessage message = new StartFlowMessage();
        message.setProcessId(processId);
        message.setChatSessionId(chatSessionId);
        message.setInParams(inParams);
        message.setUserInput(userInput);
        Result started;
        try {
            // The engine is chosen on each call. Either engine must return an OK result for the
            // wait to start.
            started = AgentServiceService.isNewFlowEngine() ? FlowEngine.startFlow(context, message)
                    : HandlerFactory.runHandler(context, message);
        } catch (KDBizException e) {
            log.error("start process " + processId + " failed", e);
            // A KDBizException thrown at start becomes a result with its code and message.
            return new Result(new ErrorCode(e.getErrorCode().getCode(), e.getMessage()));
        }
        // A null result becomes a timeout error. Any other non-OK result is returned as given,
        // including one with a null error code.
        if (started == null || started.getErrorCode() == null || !Errors.OK.getCode().equals(started.getErrorCode().getCode())) {
            return started == null ? new Result(Errors.getFLOW_RUN_TIMEOUT()) : started;
        }

        // The cache is read before any wait, since a fast flow may already have written its
        // result.
        String cached = FlowCacheData.getCache(chatSessionId, key);
        if (StringUtils.isEmpty(cached)) {
            long timeout = GaiParamConfigService.getFlowAwaitCallbackTimeout();
            long deadline = System.currentTimeMillis() + timeout;
            while (StringUtils.isEmpty(cached) && System.currentTimeMillis() < deadline) {
                // A release ends a slice early. The cache is read after every slice, whether or
                // not the release came.
                boolean released = ClusterWaiter.await(key, Math.min(1000L, deadline - System.currentTimeMillis()));
                cached = FlowCacheData.getCache(chatSessionId, key);
                // The loop ends early only when a slice brought neither release nor result and the
                // flow is stopped.
                if (!released && StringUtils.isEmpty(cached) && FlowEngine.isStopped(chatSessionId)) {
                    break;
                }
            }
        }
        if (StringUtils.isEmpty(cached)) {
            // A stopped flow gives the cancel code instead of a timeout.
            if (FlowEngine.isStopped(chatSessionId)) {
                return new Result(new ErrorCode(CANCEL_CODE,
                        ResManager.loadKDString("任务流已停止。", "ProcessHelper_2", "ai-gai-core")));
            }
            Result timeout = new Result(Errors.getFLOW_RUN_TIMEOUT());
            // The start's trace id is kept, so the timeout can be traced to the run.
            timeout.setTraceId(started.getTraceId());
            return timeout;
        }
        // Cleared after reading, so a later call in the session does not see this result.
        FlowCacheData.clearCache(chatSessionId, key);
        Result result = toResult(cached);
        // The start's trace id is used when the end node gave none.
        if (result.getTraceId() == null) {
            result.setTraceId(started.getTraceId());
        }
        return result;
    }

    /**
     * The end node's cached result ({errorCode:{code, message}, data, traceId}).
     */
    private static Result toResult(String cached) {
        JSONObject json = JSON.parseObject(cached);
        JSONObject error = json.getJSONObject("errorCode");
        // No errorCode object means success.
        ErrorCode code = error == null ? Errors.OK : new ErrorCode(error.getString("code"), error.getString("message"));
        Result result = new Result(code);
        JSONObject data = json.getJSONObject("data");
        if (data != null) {
            Map<String, String> map = new HashMap<>();
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                // Flow outputs become strings through String.valueOf, so nested objects become
                // their JSON text; a null stays null.
                map.put(entry.getKey(), entry.getValue() == null ? null : String.valueOf(entry.getValue()));
            }
            result.setData(map);
        }
        result.setTraceId(json.getString("traceId"));
        return result;
    }
}
