/*
 * Writes the call-trace records, in which each step of a request becomes a step entry on one trace
 * record: a flow node, a model generation, a retrieval, a prompt or trust check, or an agent tool
 * call. Trace ids are resolved in a fixed order: first the flow instance's trace kept in the
 * session's app cache, then the context's trace id, then a newly generated one. Flow trace info is
 * mirrored into FlowPersistStore so it can be put back into the cache after expiry. Every write
 * goes through saveStep, which locks on the trace id, creates the trace record with its first
 * step, and replaces a step that has the same step id. Generation and process-end steps also set
 * the trace output.
 */
package kd.ai.gai.core.trace.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import kd.ai.gai.core.domain.dto.Prompt;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.EngineCache;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.Node;
import kd.ai.gai.core.engine.message.LLMMessage;
import kd.ai.gai.core.engine.message.llmcallback.LLMParsedMessage;
import kd.ai.gai.core.flow.store.FlowPersistStore;
import kd.ai.gai.core.trace.constant.Constant;
import kd.ai.gai.core.trace.entity.BaseLog;
import kd.ai.gai.core.trace.entity.FlowNodeLog;
import kd.ai.gai.core.trace.entity.PromptLog;
import kd.ai.gai.core.trace.entity.StepLog;
import kd.ai.gai.core.trace.entity.TrustLayerLog;
import kd.ai.gai.core.trace.entity.VectorRetrieverLog;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.cache.IAppCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 调用追踪（gai_log）的记录：一次用户请求为一条追踪（traceid），其中的每个步骤（流程节点、知识检索、
 * 敏感词审查、提示词组装、模型生成、智能体工具调用）为追踪的一条步骤分录。同一会话的追踪共用一个 sessionid。
 * <p>
 * 流程开始时分配追踪 id，放在会话缓存的 flowTraceKey(流程实例 id) 下（并随流程状态持久化）；流程节点日志写成步骤，
 * 步骤 id 由追踪 id 与日志 id 稳定得出，同一日志再次保存时更新原步骤。记录失败只写日志，不影响业务。
 */
public final class TraceUtil {

    private static final Log log = LogFactory.getLog(TraceUtil.class);

    /**
     * Keys for the flow instance's trace id and for its JSON info in the session's app cache, each
     * followed by the flow id, for example flowTraceId_42.
     */
    private static final String FLOW_TRACE_KEY_PREFIX = "flowTraceId_";
    private static final String FLOW_TRACE_INFO_KEY_PREFIX = "flowTraceInfo_";
    private static final String SESSION_ID_KEY = "traceSessionId";
    /**
     * Task keys are followed by the task id and live in the task's own app cache,
     * EngineCache.getAppCache(taskId).
     */
    private static final String TASK_TRACE_ID_KEY = "llmTaskTraceId";
    private static final String TASK_START_KEY = "llmTaskStart";
    private static final String TASK_LOGGED_KEY = "llmTaskLogged";
    private static final String TASK_FORMAT_CONTENT_KEY = "llmTaskFormatContent";
    /**
     * This key has no task suffix; it is read from the local cache named by the task id.
     */
    private static final String TASK_FIRST_TOKEN_TIME = "task_first_token_time";
    /**
     * TOKEN_CACHE names the local cache, and TOTAL_TOKENS_KEY plus the task id names the entry
     * that holds a Long token count there.
     */
    private static final String TOKEN_CACHE = "LLM_TASK_TOKEN_KEY";
    private static final String TOTAL_TOKENS_KEY = "AICC_TASK_TOTAL_TOKENS";
    private static final String CLOUD_ID = Constant.APP_CLOUD_AI;
    private static final String APP_ID = Constant.APP_NUMBER;

    private TraceUtil() {
    }

    // ------------------------------------------------------------------ flows

    /**
     * Session cache key under which the trace id of the flow instance is kept.
     */
    public static String flowTraceKey(long flowId) {
        return FLOW_TRACE_KEY_PREFIX + flowId;
    }

    private static String flowTraceInfoKey(long flowId) {
        return FLOW_TRACE_INFO_KEY_PREFIX + flowId;
    }

    /**
     * Starts the trace of a flow run: the trace id of the current request (or a new one) is kept
     * for the flow instance together with the process it runs.
     */
    public static void startFlow(Context context, Flow gaiFlow, long processId) {
        // Without a chat session there is nowhere to keep the trace, so the flow runs untraced and
        // saveFlowLog later skips its node logs.
        if (context == null || gaiFlow == null || StringUtils.isEmpty(context.getChatSessionId())) {
            return;
        }
        try {
            // Reusing the request's trace id puts the flow's steps on the same trace as the chat
            // request that started the flow.
            long traceId = context.getTraceId() > 0 ? context.getTraceId() : LogUtil.genTraceId();
            JSONObject info = new JSONObject(true);
            info.put("traceId", traceId);
            // The info records processId for fillFlowInfo and saveLlmStep, and traceId for
            // restoreFlowTraceInfo.
            info.put("sessionId", handleAgentLogSessionId(context.getChatSessionId()));
            info.put("processId", processId);
            info.put("processName", gaiFlow.getName());
            info.put("flowId", gaiFlow.getId());
            info.put("chatTraceId", context.getChatTraceId());
            info.put("startTime", System.currentTimeMillis());
            IAppCache cache = EngineCache.getAppCache(context.getChatSessionId());
            // Both keys must be written: getFlowTraceId reads the id key and getFlowTraceInfo
            // reads the info key. Surviving cache expiry also needs a separate call to
            // persistFlowTraceInfo.
            cache.put(flowTraceKey(gaiFlow.getId()), String.valueOf(traceId));
            cache.put(flowTraceInfoKey(gaiFlow.getId()), info.toJSONString());
        } catch (RuntimeException e) {
            // Failures are only logged, so a cache problem never stops the flow from running.
            log.error("start flow trace failed", e);
        }
    }

    /**
     * The trace id of the flow instance; null when its trace was not started.
     */
    public static Long getFlowTraceId(String chatSessionId, long flowId) {
        if (StringUtils.isEmpty(chatSessionId) || flowId <= 0) {
            return null;
        }
        String value = EngineCache.getAppCache(chatSessionId).get(flowTraceKey(flowId), String.class);
        if (StringUtils.isEmpty(value)) {
            // On a cache miss the info is restored from the persist store and the key is read
            // again; a second miss means the trace was never started or never persisted.
            restoreFlowTraceInfo(chatSessionId, flowId);
            value = EngineCache.getAppCache(chatSessionId).get(flowTraceKey(flowId), String.class);
        }
        try {
            // A value that is not a number counts as missing.
            return StringUtils.isEmpty(value) ? null : Long.parseLong(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Keeps the flow's trace info in the flow session store, so a resumed flow (on any node or
     * after the cache expired) keeps writing to the same trace.
     */
    public static void persistFlowTraceInfo(String chatSessionId, long flowId) {
        try {
            String info = EngineCache.getAppCache(chatSessionId).get(flowTraceInfoKey(flowId), String.class);
            // Only the info is persisted, not the id key; restoreFlowTraceInfo derives the id from
            // the info's traceId. An empty info is skipped, so a flow whose trace never started
            // stores nothing.
            if (StringUtils.isNotEmpty(info)) {
                FlowPersistStore.put(chatSessionId, flowTraceInfoKey(flowId), info);
            }
        } catch (RuntimeException e) {
            log.error("persist flow trace info failed", e);
        }
    }

    /**
     * Puts the flow's trace info back into the session cache from the flow session store when
     * the cache no longer holds it.
     */
    public static void restoreFlowTraceInfo(String chatSessionId, long flowId) {
        try {
            IAppCache cache = EngineCache.getAppCache(chatSessionId);
            // An id already in the cache wins, so a restore never overwrites a live trace id.
            if (StringUtils.isNotEmpty(cache.get(flowTraceKey(flowId), String.class))) {
                return;
            }
            String info = FlowPersistStore.get(chatSessionId, flowTraceInfoKey(flowId));
            if (StringUtils.isEmpty(info)) {
                return;
            }
            JSONObject json = JSON.parseObject(info);
            cache.put(flowTraceInfoKey(flowId), info);
            // The id key is rebuilt from the info's traceId field, so the two keys agree again.
            cache.put(flowTraceKey(flowId), String.valueOf(json.getLongValue("traceId")));
        } catch (RuntimeException e) {
            log.error("restore flow trace info failed", e);
        }
    }

    private static JSONObject getFlowTraceInfo(String chatSessionId, long flowId) {
        if (StringUtils.isEmpty(chatSessionId) || flowId <= 0) {
            return null;
        }
        String info = EngineCache.getAppCache(chatSessionId).get(flowTraceInfoKey(flowId), String.class);
        // A malformed info text makes parseObject throw; every caller sits inside a try block that
        // logs the error.
        return StringUtils.isEmpty(info) ? null : JSON.parseObject(info);
    }

    /**
     * Writes a flow node log as a step of its flow's trace (again: the step is updated).
     */
    public static void saveFlowLog(FlowNodeLog nodeLog) {
        if (nodeLog == null) {
            return;
        }
        try {
            long traceId = nodeLog.getTraceId();
            // A log created before the flow's trace existed carries trace id 0. The id is resolved
            // now and written back onto the log, so later saves of the same log use it directly.
            if (traceId <= 0) {
                Long flowTraceId = getFlowTraceId(nodeLog.getChatSessionId(), nodeLog.getFlowId());
                if (flowTraceId == null) {
                    log.info("flow trace not started, node log not saved: " + nodeLog.getId());
                    return;
                }
                traceId = flowTraceId;
                nodeLog.setTraceId(traceId);
            }
            StepLog step = new StepLog();
            // No context is passed, so fillBase takes the monitor trace id from the request
            // context.
            fillBase(step, nodeLog.getChatSessionId(), traceId, null);
            step.setStepType(nodeLog.getStepType());
            step.setGptProcessId(nodeLog.getProcessId() > 0 ? nodeLog.getProcessId() : null);
            step.setGptProcessNodeId((long) nodeLog.getNodeId());
            step.setStepInput(toJson(nodeLog.getInputParams()));
            step.setStepOutput(toJson(nodeLog.getOutputParams()));
            step.setStepBeginTime(nodeLog.getStartTime() > 0 ? new Date(nodeLog.getStartTime()) : null);
            step.setStepFinishTime(nodeLog.getEndTime() > 0 ? new Date(nodeLog.getEndTime()) : null);
            step.setErrorCode(nodeLog.getErrorCode());
            // A copy, so the fixed keys added below do not end up in the node log's own metadata
            // map.
            Map<String, Object> metadata = new LinkedHashMap<>(nodeLog.getMetaData());
            metadata.put(Constant.NODE_NAME, nodeLog.getName());
            metadata.put(Constant.PROCESS_FLOW_ID, nodeLog.getFlowId());
            metadata.put("logId", nodeLog.getId());
            metadata.put("parentLogId", nodeLog.getParentId());
            // The message is kept only for codes other than OK, because logEnd stores the OK
            // code's message as well.
            if (StringUtils.isNotEmpty(nodeLog.getErrorMsg()) && !Errors.OK.getCode().equals(nodeLog.getErrorCode())) {
                metadata.put("errorMsg", nodeLog.getErrorMsg());
            }
            step.setMetadata(toJson(metadata));
            step.setTags(nodeLog.getName());
            if (StringUtils.isNotEmpty(nodeLog.getParentId())) {
                // The parent link uses the same hash as the step id. For example, log
                // "abc.index_2" points to the step of log "abc" in the same trace, and this holds
                // even if the parent has not been saved yet.
                step.setParentStepId(stableStepId(traceId, nodeLog.getParentId()));
            }
            // The stable id makes a second save of the same log, such as at start and then at end,
            // replace the earlier step instead of adding a new one.
            saveStep(step, stableStepId(traceId, nodeLog.getId()), nodeLog.getProcessId());
        } catch (RuntimeException e) {
            log.error("save flow node log failed", e);
        }
    }

    /**
     * Writes the model call of a prompt node as a step of the flow's trace.
     */
    public static void saveFlowNodeLog(Result result, Context context, Flow gaiFlow, Node node, LLMMessage message,
                                       Action action, long start, long end, Map<String, String> data) {
        if (context == null || gaiFlow == null) {
            return;
        }
        try {
            Long traceId = getFlowTraceId(context.getChatSessionId(), gaiFlow.getId());
            // Preference order: the flow's trace, then the context's trace, then a new id.
            long tid = traceId != null ? traceId : (context.getTraceId() > 0 ? context.getTraceId() : LogUtil.genTraceId());
            StepLog step = new StepLog();
            fillBase(step, context.getChatSessionId(), tid, context);
            step.setStepType(Constant.StepType.LLM.getType());
            step.setGptProcessId(gaiFlow.getDefId() > 0 ? gaiFlow.getDefId() : null);
            // The node's id is used first and the action's id as fallback; without either, the id
            // is 0.
            int nodeId = node != null ? node.getId() : (action != null ? action.getId() : 0);
            step.setGptProcessNodeId((long) nodeId);
            JSONObject input = new JSONObject(true);
            if (message != null) {
                input.put("system.user_input", message.getUserInput());
                input.put("params", message.getParamMap());
                Prompt prompt = message.getPrompt();
                if (prompt != null) {
                    step.setPromptId(prompt.getId());
                    step.setModelName(prompt.getServiceNumber());
                } else if (message.getPromptId() > 0) {
                    step.setPromptId(message.getPromptId());
                }
            }
            step.setStepInput(input.toJSONString());
            step.setStepOutput(toJson(data));
            if (data != null) {
                step.setThought(data.get("think"));
                // Token counts arrive as text; empty, "null" or non-numeric text leaves the count
                // null.
                step.setTotalToken(parseInt(data.get("totalTokens")));
            }
            step.setStepBeginTime(start > 0 ? new Date(start) : null);
            step.setStepFinishTime(end > 0 ? new Date(end) : null);
            step.setErrorCode(result == null || result.getErrorCode() == null ? null : result.getErrorCode().getCode());
            Map<String, Object> metadata = new LinkedHashMap<>();
            metadata.put(Constant.NODE_NAME, node != null ? node.getName() : (action != null ? action.getName() : null));
            metadata.put(Constant.PROCESS_FLOW_ID, gaiFlow.getId());
            // A task id in the data wins over the result's task id.
            String taskId = data != null && data.get("taskId") != null ? data.get("taskId") : (result == null ? null : result.getTaskId());
            metadata.put(Constant.LLM_TASK_ID, taskId);
            step.setMetadata(toJson(metadata));
            // A fresh step id on every call, so each model call of the node adds a separate step.
            saveStep(step, LogUtil.genStepId(), gaiFlow.getDefId());
        } catch (RuntimeException e) {
            log.error("save flow node llm log failed", e);
        }
    }

    // ------------------------------------------------------------------ model calls

    /**
     * The trace id a model call is recorded under: its flow's trace, else the request's trace kept
     * on the chat context, else a new one.
     */
    public static long buildTraceId(Context context, LLMMessage message) {
        LLMParsedMessage callback = message == null ? null : message.getCallbackMessage();
        String chatSessionId = context != null ? context.getChatSessionId() : (callback == null ? null : callback.getChatSessionId());
        // Only a callback bound to a flow instance (flowId above 0) looks for the flow's trace,
        // and a flow whose trace was never started falls through to the next choice.
        if (callback != null && callback.getFlowId() > 0) {
            Long flowTraceId = getFlowTraceId(chatSessionId, callback.getFlowId());
            if (flowTraceId != null) {
                return flowTraceId;
            }
        }
        if (context != null && context.getTraceId() > 0) {
            return context.getTraceId();
        }
        return LogUtil.genTraceId();
    }

    /**
     * Remembers, for an asynchronous model task, its trace and the time the call started; the
     * generation step is written when the answer is complete.
     */
    public static void endLLMLog(String taskId, long traceId, long startLlm) {
        if (StringUtils.isEmpty(taskId)) {
            return;
        }
        IAppCache cache = EngineCache.getAppCache(taskId);
        // Both entries sit in the task's own cache for saveAsyncLLMLog. Without them it falls back
        // to the context's trace and records no begin time.
        cache.put(TASK_TRACE_ID_KEY + taskId, String.valueOf(traceId));
        cache.put(TASK_START_KEY + taskId, String.valueOf(startLlm));
    }

    /**
     * Writes the generation step of a synchronous model call.
     */
    public static void saveSyncLLMLog(String taskId, Context context, LLMMessage message, String content, String think,
                                      Prompt prompt, long traceId, long startLlm, long end, String code) {
        try {
            String chatSessionId = context != null ? context.getChatSessionId() : null;
            StepLog step = new StepLog();
            fillBase(step, chatSessionId, traceId, context);
            step.setStepType(Constant.StepType.GPT_GENERATION.getType());
            step.setStepInput(message == null ? null : message.getUserInput());
            step.setStepOutput(content);
            step.setThought(think);
            if (prompt != null) {
                step.setPromptId(prompt.getId());
                step.setModelName(prompt.getServiceNumber());
            }
            step.setStepBeginTime(startLlm > 0 ? new Date(startLlm) : null);
            step.setStepFinishTime(end > 0 ? new Date(end) : null);
            step.setErrorCode(code);
            LLMParsedMessage callback = message == null ? null : message.getCallbackMessage();
            // Sets the process and node ids only when the callback names a flow; otherwise it
            // returns 0 and saveStep leaves the process unset.
            long processId = fillFlowInfo(step, chatSessionId, callback);
            step.setMetadata(toJson(taskMetadata(taskId, callback)));
            saveStep(step, LogUtil.genStepId(), processId);
        } catch (RuntimeException e) {
            log.error("save sync llm log failed", e);
        }
    }

    /**
     * Writes the generation step of an asynchronous model task once, when its answer is complete
     * (or failed): a stream is written at its end message only.
     */
    public static void saveIfStreamAsyncLLMLog(Context context, LLMParsedMessage callbackMessage) {
        if (callbackMessage == null) {
            return;
        }
        // Any non-null code other than Errors.OK counts as a failure.
        boolean failed = callbackMessage.getErrCode() != null && !Errors.OK.getCode().equals(callbackMessage.getErrCode());
        // For example, the middle pieces of a stream (stream, not end, OK code) are skipped, while
        // its end piece or any failing piece is written. A non-stream message is always written.
        if (!callbackMessage.isStream() || callbackMessage.isEnd() || failed) {
            saveAsyncLLMLog(context, callbackMessage);
        }
    }

    /**
     * The prompt test page's form of saveIfStreamAsyncLLMLog: streamed pieces are skipped, the
     * end (or a non-stream answer) is written once.
     */
    public static void savePromptTestStreamAsyncLLMLog(Context context, LLMParsedMessage callbackMessage) {
        saveIfStreamAsyncLLMLog(context, callbackMessage);
    }

    /**
     * Writes the generation step of an asynchronous model task: answer, thinking, tokens, first
     * token time and result code. A task is written once.
     */
    public static void saveAsyncLLMLog(Context context, LLMParsedMessage callbackMessage) {
        if (callbackMessage == null || StringUtils.isEmpty(callbackMessage.getTaskId())) {
            return;
        }
        String taskId = callbackMessage.getTaskId();
        try {
            IAppCache taskCache = EngineCache.getAppCache(taskId);
            // Check and mark happen under a lock keyed by the task, so only the first caller
            // across threads writes the step. The marker is set before the write, so a failure
            // later in this method is not retried.
            boolean logged = withLock("task-" + taskId, () -> {
                if (StringUtils.isNotEmpty(taskCache.get(TASK_LOGGED_KEY + taskId, String.class))) {
                    return true;
                }
                taskCache.put(TASK_LOGGED_KEY + taskId, "1");
                return false;
            });
            if (logged) {
                return;
            }
            String chatSessionId = context != null ? context.getChatSessionId() : callbackMessage.getChatSessionId();
            long traceId = parseLong(taskCache.get(TASK_TRACE_ID_KEY + taskId, String.class));
            // A trace id of 0 means endLLMLog was never called for this task.
            if (traceId <= 0) {
                traceId = context != null && context.getTraceId() > 0 ? context.getTraceId() : LogUtil.genTraceId();
            }
            long startLlm = parseLong(taskCache.get(TASK_START_KEY + taskId, String.class));
            StepLog step = new StepLog();
            fillBase(step, chatSessionId, traceId, context);
            step.setStepType(Constant.StepType.GPT_GENERATION.getType());

            // The accumulated answer and thinking are preferred over the last piece's values.
            String output = StringUtils.isNotEmpty(callbackMessage.getAllMsg()) ? callbackMessage.getAllMsg() : callbackMessage.getLlmValue();
            String think = StringUtils.isNotEmpty(callbackMessage.getAllThink()) ? callbackMessage.getAllThink() : callbackMessage.getLlmThink();
            String formatted = taskCache.get(TASK_FORMAT_CONTENT_KEY + taskId, String.class);
            // Content saved through saveTaskFormatContent overrides each field separately, and
            // only when that field is non-empty.
            if (StringUtils.isNotEmpty(formatted)) {
                JSONObject json = JSON.parseObject(formatted);
                if (StringUtils.isNotEmpty(json.getString("msg"))) {
                    output = json.getString("msg");
                }
                if (StringUtils.isNotEmpty(json.getString("think"))) {
                    think = json.getString("think");
                }
            }
            boolean failed = callbackMessage.getErrCode() != null && !Errors.OK.getCode().equals(callbackMessage.getErrCode());
            // On failure with no answer text, the error message is stored as the output.
            step.setStepOutput(failed && StringUtils.isEmpty(output) ? callbackMessage.getErrMsg() : output);
            step.setThought(think);
            step.setErrorCode(callbackMessage.getErrCode());

            // The prompt is looked up as "prompt" plus the task id in the session's local cache;
            // any value that is not a Prompt is ignored.
            Object promptObj = chatSessionId == null ? null : EngineCache.getLocalCache(chatSessionId).get("prompt" + taskId);
            if (promptObj instanceof Prompt) {
                Prompt prompt = (Prompt) promptObj;
                step.setPromptId(prompt.getId());
                step.setModelName(prompt.getServiceNumber());
            }
            Long totalTokens = callbackMessage.getTotalTokens();
            if (totalTokens == null) {
                // When the callback carries no count, the Long kept in the token cache is used;
                // any other stored type is ignored.
                Object cached = EngineCache.getLocalCache(TOKEN_CACHE).get(TOTAL_TOKENS_KEY + taskId);
                totalTokens = cached instanceof Long ? (Long) cached : null;
            }
            if (totalTokens != null) {
                step.setTotalToken(totalTokens.intValue());
            }
            Object firstToken = EngineCache.getLocalCache(taskId).get(TASK_FIRST_TOKEN_TIME);
            // Going through toString accepts both a stored Long and a stored String; unparseable
            // text gives 0, and then no first-token time is set.
            long firstTokenTime = firstToken == null ? 0L : parseLong(firstToken.toString());
            if (firstTokenTime > 0) {
                step.setFirstTokenTime(new Date(firstTokenTime));
            }
            step.setStepBeginTime(startLlm > 0 ? new Date(startLlm) : null);
            // The finish time is the moment the complete answer is handled, not a time carried by
            // the message.
            step.setStepFinishTime(new Date());
            long processId = fillFlowInfo(step, chatSessionId, callbackMessage);
            step.setMetadata(toJson(taskMetadata(taskId, callbackMessage)));
            saveStep(step, LogUtil.genStepId(), processId);
        } catch (RuntimeException e) {
            log.error("save async llm log failed, task " + taskId, e);
        }
    }

    /**
     * Keeps the final answer and thinking of a streamed task ({"msg", "think"} JSON) for its
     * generation step.
     */
    public static void saveTaskFormatContent(String taskId, String content) {
        if (StringUtils.isEmpty(taskId)) {
            return;
        }
        // Stored unparsed; saveAsyncLLMLog later parses it as JSON with "msg" and "think" fields.
        EngineCache.getAppCache(taskId).put(TASK_FORMAT_CONTENT_KEY + taskId, content);
    }

    /**
     * Writes the knowledge retrieval, prompt and sensitive-word check steps of a model call.
     */
    public static void saveTraceStepsLog(String chatSessionId, long traceId, VectorRetrieverLog vectorRetrieverLog,
                                         PromptLog promptLog, TrustLayerLog trustLayerLog) {
        // Written in this order: trust check, retrieval, prompt. Each step gets its own fresh step
        // id through saveLlmStep.
        if (trustLayerLog != null) {
            saveTraceTrustLog(chatSessionId, traceId, trustLayerLog);
        }
        if (vectorRetrieverLog != null) {
            saveLlmStep(chatSessionId, traceId, vectorRetrieverLog, vectorRetrieverLog.getTaskId(),
                    vectorRetrieverLog.getFlowId(), vectorRetrieverLog.getNodeId());
        }
        if (promptLog != null) {
            saveLlmStep(chatSessionId, traceId, promptLog, promptLog.getTaskId(), promptLog.getFlowId(), promptLog.getNodeId());
        }
    }

    /**
     * Writes the sensitive-word check step of a model call.
     */
    public static void saveTraceTrustLog(String chatSessionId, long traceId, TrustLayerLog trustLayerLog) {
        if (trustLayerLog == null) {
            return;
        }
        saveLlmStep(chatSessionId, traceId, trustLayerLog, trustLayerLog.getTaskId(), trustLayerLog.getFlowId(),
                trustLayerLog.getNodeId());
    }

    private static void saveLlmStep(String chatSessionId, long traceId, StepLog step, String taskId, long flowId, int nodeId) {
        try {
            // The session's cached context supplies the monitor trace id and assistant id; without
            // a session, fillBase falls back to the request context.
            Context context = StringUtils.isEmpty(chatSessionId) ? null : FlowCacheData.getContext(chatSessionId);
            fillBase(step, chatSessionId, traceId, context);
            long processId = 0L;
            Map<String, Object> metadata = new LinkedHashMap<>();
            metadata.put(Constant.LLM_TASK_ID, taskId);
            if (flowId > 0) {
                metadata.put(Constant.PROCESS_FLOW_ID, flowId);
                // The process id comes from the flow info stored at startFlow; without that info
                // the process stays unset and 0 is passed to saveStep.
                JSONObject info = getFlowTraceInfo(chatSessionId, flowId);
                if (info != null) {
                    processId = info.getLongValue("processId");
                    step.setGptProcessId(processId > 0 ? processId : null);
                }
            }
            if (nodeId != 0) {
                metadata.put("nodeId", nodeId);
            }
            step.setMetadata(toJson(metadata));
            saveStep(step, LogUtil.genStepId(), processId);
        } catch (RuntimeException e) {
            log.error("save llm step log failed", e);
        }
    }

    // ------------------------------------------------------------------ agents

    /**
     * Writes a tool call of an agent run as a step of the run's trace (the run id).
     */
    public static void saveAgentCallToolLog(String chatSessionId, Long runId, Long toolId, String toolName,
                                            String input, String output, long start, long end) {
        try {
            // The agent run id doubles as the trace id, so all tool calls of one run share a
            // trace, while a missing run id gives each call a new trace of its own.
            long traceId = runId != null && runId > 0 ? runId : LogUtil.genTraceId();
            StepLog step = new StepLog();
            Context context = StringUtils.isEmpty(chatSessionId) ? null : FlowCacheData.getContext(chatSessionId);
            fillBase(step, chatSessionId, traceId, context);
            step.setStepType(Constant.StepType.TOOL.getType());
            step.setStepInput(input);
            step.setStepOutput(output);
            step.setTags(toolName);
            step.setStepBeginTime(start > 0 ? new Date(start) : null);
            step.setStepFinishTime(end > 0 ? new Date(end) : null);
            Map<String, Object> metadata = new LinkedHashMap<>();
            metadata.put("toolId", toolId);
            metadata.put("toolName", toolName);
            step.setMetadata(toJson(metadata));
            // Tool steps are saved with process id 0, so they carry no process.
            saveStep(step, LogUtil.genStepId(), 0L);
        } catch (RuntimeException e) {
            log.error("save agent tool log failed", e);
        }
    }

    /**
     * The trace session id of the chat session: the one already recorded for it, or a new one.
     * Kept in the session cache.
     */
    public static long handleAgentLogSessionId(String chatSessionId) {
        if (StringUtils.isEmpty(chatSessionId)) {
            // Without a chat session there is no cache key, so every call returns a new id.
            return LogUtil.genSessionId();
        }
        IAppCache cache = EngineCache.getAppCache(chatSessionId);
        // A lock per chat session makes concurrent first calls agree on one id instead of each
        // generating its own.
        return withLock("session-" + chatSessionId, () -> {
            // Lookup order: the cached id, then the stored record for the chat session, then a new
            // id, which is then cached.
            long sessionId = parseLong(cache.get(SESSION_ID_KEY, String.class));
            if (sessionId > 0) {
                return sessionId;
            }
            Long stored = null;
            try {
                // A failing query is treated as having no stored id.
                stored = SessionLogUtil.querySessionIdByChatSessionId(chatSessionId);
            } catch (RuntimeException e) {
                log.warn("query trace session id failed: " + e.getMessage());
            }
            sessionId = stored != null && stored > 0 ? stored : LogUtil.genSessionId();
            cache.put(SESSION_ID_KEY, String.valueOf(sessionId));
            return sessionId;
        });
    }

    // ------------------------------------------------------------------ writing

    private static void fillBase(BaseLog baseLog, String chatSessionId, long traceId, Context context) {
        baseLog.setChatSessionId(chatSessionId);
        baseLog.setTraceId(traceId);
        // Values already set on the log are kept and only missing ones are filled, so callers can
        // preset the session, user, create time, monitor trace or assistant.
        if (baseLog.getSessionId() == null || baseLog.getSessionId() <= 0) {
            baseLog.setSessionId(handleAgentLogSessionId(chatSessionId));
        }
        RequestContext rc = RequestContext.get();
        if (baseLog.getUserId() == null || baseLog.getUserId() == 0L) {
            baseLog.setUserId(rc == null ? 0L : rc.getCurrUserId());
        }
        baseLog.setCloudId(CLOUD_ID);
        baseLog.setAppId(APP_ID);
        if (baseLog.getCreateTime() == null) {
            baseLog.setCreateTime(new Date());
        }
        // With a context, the monitor trace id is the chat trace id; without one, the request's
        // own trace id is used when a request context exists.
        if (context != null) {
            if (baseLog.getMonitorTraceId() == null) {
                baseLog.setMonitorTraceId(context.getChatTraceId());
            }
            if (baseLog.getAssistantId() == null && context.getAssistant() != null) {
                baseLog.setAssistantId(context.getAssistant().getId());
            }
        } else if (baseLog.getMonitorTraceId() == null && rc != null) {
            baseLog.setMonitorTraceId(rc.getTraceId());
        }
    }

    /**
     * Sets the flow process and node of a model step called from a flow node; answers the
     * process id (0 outside flows).
     */
    private static long fillFlowInfo(StepLog step, String chatSessionId, LLMParsedMessage callback) {
        if (callback == null || callback.getFlowId() <= 0) {
            return 0L;
        }
        // A node id of 0 leaves the process node id unset.
        if (callback.getNodeId() != 0) {
            step.setGptProcessNodeId((long) callback.getNodeId());
        }
        JSONObject info = getFlowTraceInfo(chatSessionId, callback.getFlowId());
        long processId = info == null ? 0L : info.getLongValue("processId");
        if (processId > 0) {
            step.setGptProcessId(processId);
        }
        return processId;
    }

    private static Map<String, Object> taskMetadata(String taskId, LLMParsedMessage callback) {
        Map<String, Object> metadata = new LinkedHashMap<>();
        metadata.put(Constant.LLM_TASK_ID, taskId);
        if (callback != null && callback.getFlowId() > 0) {
            metadata.put(Constant.PROCESS_FLOW_ID, callback.getFlowId());
            metadata.put("nodeId", callback.getNodeId());
        }
        return metadata;
    }

    /**
     * Adds the step to its trace (creating the trace record on its first step), or replaces the
     * step of the same id.
     */
    private static void saveStep(StepLog step, long stepId, long processId) {
        long traceId = step.getTraceId() == null ? 0L : step.getTraceId();
        // The processId argument only fills a process id that is still unset; one set by the
        // caller wins.
        if (processId > 0 && step.getGptProcessId() == null) {
            step.setGptProcessId(processId);
        }
        // The lock per trace id keeps two steps of one trace from both creating the trace record
        // or saving over each other's entries.
        withLock("trace-" + traceId, () -> {
            DynamicObject trace;
            Map<String, DynamicObject> existing = LogUtil.getExistStepEntity(stepId);
            // When the step id already exists, its trace is reloaded and the old entry removed, so
            // the step is replaced rather than duplicated.
            if (!existing.isEmpty() && existing.get("trace") != null) {
                trace = existing.get("trace");
                DynamicObjectCollection steps = trace.getDynamicObjectCollection(Constant.Trace.ENTRYENTITY);
                Iterator<DynamicObject> it = steps.iterator();
                while (it.hasNext()) {
                    if (it.next().getLong(Constant.Step.STEP_ID) == stepId) {
                        it.remove();
                    }
                }
            } else {
                // Otherwise the trace is looked up by its id and, on its first step, created from
                // that step's base fields, so the trace header comes from whichever step is saved
                // first.
                trace = LogUtil.getExistTraceEntity(traceId);
                if (trace == null) {
                    BaseLog base = new BaseLog(step.getSessionId(), traceId, step.getUserId(), step.getCloudId(), step.getAppId());
                    base.setChatSessionId(step.getChatSessionId());
                    base.setMonitorTraceId(step.getMonitorTraceId());
                    base.setAssistantId(step.getAssistantId());
                    base.setAgentId(step.getAgentId());
                    base.setPromptId(step.getPromptId());
                    base.setGptProcessId(step.getGptProcessId());
                    base.setCreateTime(step.getCreateTime());
                    trace = LogUtil.createTraceEntity(base);
                }
            }
            LogUtil.createStepEntityByStep(trace, step, stepId);
            // Only generation and process-end steps set the trace output, and the thought output
            // is overwritten only when it is non-null.
            if (Constant.StepType.GPT_GENERATION.getType().equals(step.getStepType())
                    || Constant.StepType.GPT_PROCESS_END.getType().equals(step.getStepType())) {
                trace.set(Constant.Trace.TRACE_OUTPUT, step.getStepOutput());
                if (step.getThought() != null) {
                    trace.set(Constant.Trace.TRACE_THOUGHT_OUTPUT, step.getThought());
                }
            }
            // The save happens inside the lock, so the next step of this trace reads this saved
            // state.
            SaveServiceHelper.save(new DynamicObject[]{trace});
            return null;
        });
    }

    /**
     * A positive step id that is the same for the same trace and log id.
     */
    private static long stableStepId(long traceId, String logId) {
        // For example, trace 7 and log "abc" hash the text "7:abc". Clearing the sign bit makes
        // the result non-negative, and 0 is mapped to 1, so the id is always positive.
        long hash = Hashing.murmur3_128().hashString(traceId + ":" + logId, StandardCharsets.UTF_8).asLong();
        long id = hash & Long.MAX_VALUE;
        return id == 0 ? 1L : id;
    }

    private static String toJson(Object value) {
        if (value == null) {
            return null;
        }
        try {
            // With DisableCircularReferenceDetect, repeated objects are written out in full rather
            // than as "$ref" references; if serializing throws, the toString text is stored
            // instead.
            return JSON.toJSONString(value, SerializerFeature.DisableCircularReferenceDetect);
        } catch (RuntimeException e) {
            return String.valueOf(value);
        }
    }

    private static long parseLong(String value) {
        if (StringUtils.isEmpty(value)) {
            return 0L;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    private static Integer parseInt(String value) {
        // The text "null" is treated like an empty value.
        if (StringUtils.isEmpty(value) || "null".equals(value)) {
            return null;
        }
        try {
            return Integer.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Runs the work holding the host's lock of the key, so that the nodes of a cluster take turns.
     */
    private static <T> T withLock(String key, Supplier<T> work) {
        DLock lock = DLock.create("gai-trace-lock-" + key);
        // lock blocks until the lock is acquired; unlock and close sit in finally, so an exception
        // in the work still releases it.
        lock.lock();
        try {
            return work.get();
        } finally {
            lock.unlock();
            lock.close();
        }
    }
}
