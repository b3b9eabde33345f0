/*
 * Runs the flow runtimes of a chat session: it starts a flow from a start message, resumes it
 * after callbacks or a debug pause, and terminates it. startFlow prepares the inputs (attachment
 * ids, plain user input, extra system parameter definitions) and fetches the cached Flow. It then
 * builds and executes a runtime under a lock keyed by session and flow. Each execute or resume
 * first sets the host, a cancellation token and the session's current flow id. Afterwards
 * updateFlowCache either clears the flow or caches the runtime, and resumeNextInterruptPoint
 * drains any stored Interrupt callback. The RoundContext bound to the current thread is shared by
 * these steps and unbound after each run.
 */
package kd.ai.gai.core.flow.runtime;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.ai.gai.core.domain.op.UserFeedbackEventParams;
import kd.ai.gai.core.engine.ActionCallbackMessage;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.EngineCache;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.Start;
import kd.ai.gai.core.engine.message.StartFlowMessage;
import kd.ai.gai.core.engine.message.StopStreamMessage;
import kd.ai.gai.core.enuz.op.UserFeedbackTypeEnum;
import kd.ai.gai.core.flow.biz.NodeAwaitFactory;
import kd.ai.gai.core.flow.biz.await.EndPointAwait;
import kd.ai.gai.core.flow.build.FlowBuilderFactory;
import kd.ai.gai.core.flow.build.attribute.FlowAttribute;
import kd.ai.gai.core.flow.chat.FlowMessageSystem;
import kd.ai.gai.core.flow.param.builder.ParamDefinitionBuilder;
import kd.ai.gai.core.flow.param.define.BasicParamDefinition;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;
import kd.ai.gai.core.flow.param.execution.ParamMode;
import kd.ai.gai.core.flow.store.FlowPersistStore;
import kd.ai.gai.core.flow.store.ResumePointStore;
import kd.ai.gai.core.flow.var.round.RoundContext;
import kd.ai.gai.core.flow.var.round.enums.RoundRecordMode;
import kd.ai.gai.core.helper.GPTLicenseHelper;
import kd.ai.gai.core.service.agent.AnnotationService;
import kd.ai.gai.core.service.agent.FileService;
import kd.ai.gai.core.service.op.IUserFeedbackService;
import kd.ai.gai.core.trace.util.TraceUtil;
import kd.ai.gai.core.util.FlowUtils;
import kd.ai.gai.flow.flow.core.AsyncThreadsFailedException;
import kd.ai.gai.flow.flow.core.CancellationToken;
import kd.ai.gai.flow.flow.core.Execution;
import kd.ai.gai.flow.flow.core.FlowRuntime;
import kd.ai.gai.flow.flow.core.Profile;
import kd.ai.gai.flow.flow.core.exception.NodeExecuteException;
import kd.ai.gai.flow.flow.core.i.runtime.ResumeErrorParams;
import kd.ai.gai.flow.flow.core.i.runtime.ResumePoint;
import kd.ai.gai.flow.flow.core.plugin.Await;
import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.ServiceInfoFactory;
import kd.bos.mservice.monitor.ServiceInfo;
import kd.bos.service.KDDateUtils;
import kd.bos.util.NetAddressUtils;

/**
 * 负责执行流程运行时（kd.ai.gai.flow.flow.core.FlowRuntime），包括启动、回调恢复、调试恢复与终止流程。
 */
@SuppressWarnings({
        "rawtypes", "unchecked"
})
public class FlowEngine {
    private static final Log log = LogFactory.getLog(FlowEngine.class);

    /**
     * 触发回调：Await 类型交由对应的 await 处理，其他类型恢复流程。
     *
     * @param callbackMessage CallBackMessage
     */
    public static void signal(ActionCallbackMessage callbackMessage, Object params, ErrorCode errorCode) {
        // The cached Flow is looked up first; if it is missing, the flow's message system is
        // closed and a flow-not-existed business exception is thrown, so a callback for a cleared
        // flow fails instead of being routed.
        String chatSessionId = callbackMessage.getChatSessionId();
        long flowId = callbackMessage.getFlowId();
        Flow gaiFlow = FlowCacheData.getFlowById(chatSessionId, flowId);
        if (gaiFlow == null) {
            FlowMessageSystem.close(chatSessionId, flowId); // 兜底关闭消息系统
            throw new KDBizException(Errors.flowInstanceNotExisted(flowId));
        }
        Context context = FlowCacheData.getContext(chatSessionId);

        int nodeId = callbackMessage.getNodeId();
        // getCallBackType yields an empty string when the resume point or its callback info is
        // absent, so such messages go to the resume branch and not to an await.
        String callBackType = getCallBackType(callbackMessage);
        if ("Await".equals(callBackType)) {
            // Both the resume point and its callback info are non-null here, because
            // getCallBackType returned "Await" only after checking them.
            ResumePoint.CallBackInfo callBackInfo = callbackMessage.getResumePoint().getCallBackInfo();
            String callBackId = callBackInfo.getCallBackId();
            // 执行 await 节点回调
            Await await = NodeAwaitFactory.getAwait(context, gaiFlow, gaiFlow.findActionById(nodeId));
            // When no await is found for the node, nothing further happens for this callback.
            if (await != null) {
                if (await instanceof EndPointAwait) {
                    // 设置 callBackHost
                    ((EndPointAwait)await).setCallBackHost(callBackInfo.getCallBackHost());
                }
                // The await receives the raw params and error code; the one-argument signal passes
                // null params with Errors.OK.
                await.signal(callBackId, params, errorCode);
            }
        } else {
            // 执行流程恢复
            resume(chatSessionId, flowId, callbackMessage.getResumePoint(), new ResumeErrorParams(params, errorCode));
        }
    }

    // Returns the callback type stored on the message's resume point; "Await" and "Interrupt" are
    // the values this class branches on, and an empty string stands for no callback info.
    private static String getCallBackType(ActionCallbackMessage callbackMessage) {
        ResumePoint resumePoint = callbackMessage.getResumePoint();
        if (resumePoint == null) {
            return "";
        }
        ResumePoint.CallBackInfo callBackInfo = resumePoint.getCallBackInfo();
        if (callBackInfo == null) {
            return "";
        }
        return callBackInfo.getCallBackType();
    }

    // Reports a successful callback with no payload by delegating with null params and Errors.OK.
    public static void signal(ActionCallbackMessage callbackMessage) {
        signal(callbackMessage, null, Errors.OK);
    }

    /**
     * 恢复流程
     *
     * @param chatSessionId 会话id
     * @param flowId        流程id
     * @param resumePoint   恢复节点
     * @param params        入参
     */
    private static void resumeFlow(String chatSessionId, long flowId, ResumePoint resumePoint, Object params) {
        // The RoundContext is fetched or restored for this thread before anything else, so the
        // catch and finally blocks always have a round to mark as errored, stopped or completed.
        RoundContext roundContext = RoundContext.getOrRestoreFromCurrentThread(chatSessionId);

        // A missing runtime fails before any trace or runtime context is touched.
        FlowRuntime runtime = FlowCacheData.getRuntime(chatSessionId, flowId);
        if (runtime == null) {
            throw new KDBizException(Errors.flowInstanceNotExisted(flowId));
        }
        Flow gaiFlow = FlowCacheData.getFlowById(chatSessionId, flowId);
        // A runtime started in DEBUG profile gets full round recording again on each resume,
        // matching what executeFlow set when the run began.
        if (runtime.getProfile() == Profile.DEBUG) {
            roundContext.getConfigManager().setGlobalMode(RoundRecordMode.DEBUG_FULL);
        }
        try {
            // 重新设置 traceInfo
            TraceUtil.restoreFlowTraceInfo(chatSessionId, flowId);
            // 初始化 runtime 上下文
            initRuntimeContext(chatSessionId, flowId, runtime);
            // 恢复流程
            if (params instanceof ResumeErrorParams && ((ResumeErrorParams)params).getErrorCode().equals(Errors.OK)) {
                // Reached when params wraps Errors.OK: only the inner payload is handed to the
                // runtime. For example, a successful callback with payload P resumes with P rather
                // than with the wrapper.
                runtime.resume(resumePoint, ((ResumeErrorParams)params).getParams());
            } else {
                // Here params is a ResumeErrorParams carrying a non-OK code, some other object, or
                // null for a debug resume, and it is passed unchanged.
                runtime.resume(resumePoint, params);
            }
        } catch (AsyncThreadsFailedException ex) {
            log.error("流程执行时，异步分支线程发生异常", ex);
            // throwSuppressedException throws on every path, so roundContext.error() is not called
            // for async branch failures; the finally block still runs.
            throwSuppressedException(ex);
        } catch (Exception ex) {
            log.error("流程执行发生异常", ex);
            // 出现异常，round 需要结束，释放相关资源
            roundContext.error();
            // The original exception propagates after the round is marked as errored; the finally
            // block still updates the cache and drains interrupts.
            throw ex;
        } finally {
            // Order matters: the cache update must run before the drain, because
            // resumeNextInterruptPoint re-reads the cached flow and runtime and returns early once
            // the flow has been cleared.
            updateFlowCache(roundContext, chatSessionId, gaiFlow, runtime);
            // 执行可恢复点
            resumeNextInterruptPoint(chatSessionId, flowId);
        }
    }

    /**
     * 初始化 runtime 上下文，主要包括：
     * chatHost：会话所属的 host
     * cancellationToken：流程中断 token
     * currentFlowId：会话的当前流程id
     *
     * @param chatSessionId 会话id
     * @param flowId        流程id
     * @param runtime       流程运行时
     */
    private static void initRuntimeContext(String chatSessionId, long flowId, FlowRuntime runtime) {
        // 初始化 chatHost
        String host = getCurrentInstanceHost();
        // The host is saved per flow in FlowPersistStore and also set on the runtime, so the
        // flow's owning host can later be read through getFlowHost.
        setFlowHost(chatSessionId, flowId, host);
        // 此 flow 所属会话的 host
        runtime.setHost(host);
        // 设置 cancellationToken
        CancellationToken cancellationToken = FlowCancelManager.createCancellationToken(chatSessionId, flowId);
        // A new token is created on every execute and resume and replaces whatever token the
        // cached runtime carried; terminateFlow creates one the same way and cancels it.
        runtime.setCancellationToken(cancellationToken);
        // 设置会话的 currentFlowId
        setSessionCurrentFlowId(chatSessionId, flowId);
    }

    // Runs while the caller already holds the flow lock. Because resumeFlow calls this method
    // again in its finally block, matching stored interrupt points are resumed one after another
    // until no stored data matches the runtime's last interrupt point.
    private static void resumeNextInterruptPoint(String chatSessionId, long flowId) {
        Flow gaiFlow = FlowCacheData.getFlowById(chatSessionId, flowId);
        if (gaiFlow == null) {
            log.info("resumeNextInterruptPoint can not find gaiFlow cache;chatSessionId={},flowId={}", chatSessionId, flowId);
            return;
        }
        FlowRuntime runtime = FlowCacheData.getRuntime(chatSessionId, flowId);
        // A runtime without a last interrupt point is not waiting on an Interrupt callback, so
        // there is nothing to drain.
        if (runtime == null || runtime.getLastInterruptPoint() == null) {
            log.info("resumeNextInterruptPoint can not find runtime cache;chatSessionId={},flowId={}", chatSessionId, flowId);
            return;
        }

        // 取出已存储的可恢复点，尝试恢复流程
        ResumePoint lastResumePoint = runtime.getLastInterruptPoint();
        // The lookup is keyed by the id of the runtime's last interrupt point, so only a callback
        // stored for that exact point is used here.
        ResumePointStore.ResumeData resumeData = ResumePointStore.poll(chatSessionId, flowId, lastResumePoint.getId());
        if (resumeData == null) {
            log.info("resumeNextInterruptPoint can not find lastResumePoint cache; lastResumePoint.getId={}", lastResumePoint.getId());
        } else {
            // The stored params are what resume pushed, normally the ResumeErrorParams built in
            // signal, so resumeFlow unwraps them as for a direct callback.
            resumeFlow(chatSessionId, flowId, resumeData.getResumePoint(), resumeData.getParams());
        }
    }

    /**
     * <pre>
     * 恢复**指定**的 resume 点，恢复时进行加锁操作。
     * 可恢复点（Interrupt）的调用先进行存储，再尝试加锁恢复。
     *
     * 注：AwaitNode 不进行存储操作。
     * </pre>
     *
     * @param chatSessionId 会话ID
     * @param flowId        流程ID
     * @param resumePoint   恢复点
     * @param params        入参
     */
    private static void resume(String chatSessionId, long flowId, ResumePoint resumePoint, Object params) {
        // 如果是可恢复点，将本次的调用存储
        if (resumePoint != null && resumePoint.getCallBackInfo() != null
                && "Interrupt".equals(resumePoint.getCallBackInfo().getCallBackType())) {
            // The callback is stored before the lock is requested, so it is kept even while
            // another thread is running this flow.
            ResumePointStore.push(chatSessionId, flowId, resumePoint, params);
            // Interrupt callbacks are stored before the lock is taken. If another thread already
            // holds this flow's lock, this call waits for it; either that thread's finally block
            // or this call then runs resumeNextInterruptPoint and drains the stored point, so a
            // callback arriving mid-run is picked up afterwards.
            FlowRuntimeLock.invokeWithLock(chatSessionId, flowId, () -> resumeNextInterruptPoint(chatSessionId, flowId));
        } else {
            // Non-Interrupt callbacks, including those with a null resume point or null callback
            // info, are not stored and resume the given point directly under the lock.
            FlowRuntimeLock.invokeWithLock(chatSessionId, flowId, () -> {
                resumeFlow(chatSessionId, flowId, resumePoint, params);
            });
        }
    }


    // params 是调试时使用到的 param
    private static void resumeFlowFromDebug(String chatSessionId, long flowId, Map<String, Object> params) {
        // Unlike resumeFlow, the runtime check here happens before the debug value is written,
        // because the value goes onto the runtime's last execution.
        FlowRuntime runtime = FlowCacheData.getRuntime(chatSessionId, flowId);
        if (runtime == null) {
            throw new KDBizException(Errors.flowInstanceNotExisted(flowId));
        }
        // params must not be null; a missing key yields null, which is still written to the node
        // property. The flow is then resumed with a null point and null params.
        String debugInfo = (String)params.get(FlowUtils.getPropertyName(0, "debug_info"));
        // 将 debug 信息写入最后一个 execution 的节点属性中
        FlowUtils.setNodeProperty(runtime.getLastExecution(), 0, "debug_info", debugInfo);
        // 恢复调试中断的流程
        resumeFlow(chatSessionId, flowId, null, null);
    }

    public static void resumeFromDebug(String chatSessionId, long flowId, Map<String, Object> params) {
        // Public entry for debug resumes; it takes the same flow lock as callback resumes, so it
        // cannot interleave with them.
        FlowRuntimeLock.invokeWithLock(chatSessionId, flowId, () -> {
            resumeFlowFromDebug(chatSessionId, flowId, params);
        });
    }

    /**
     * 中断流程
     *
     * @param runtime 流程运行时
     */
    public static void suspend(String chatSessionId, long flowId, FlowRuntime runtime) {
        // Delegates to the runtime only, without taking the flow lock or updating the cache.
        runtime.suspend();
    }

    /**
     * 扩展的入参定义：将 Start 中未定义的入参以 system. 方式加入
     *
     * @param gaiFlow 流程
     * @param inParams 入参
     */
    private static void addExtendParamDefinitions(Flow gaiFlow, Map<String, String> inParams) {
        // An empty mode defaults to PROPERTY; a non-empty value must exactly match a ParamMode
        // constant name, otherwise valueOf throws IllegalArgumentException.
        String flowParamMode = gaiFlow.getParamMode();
        ParamMode paramMode;
        if (StringUtils.isEmpty(flowParamMode)) {
            paramMode = ParamMode.PROPERTY;
        } else {
            paramMode = ParamMode.valueOf(flowParamMode);
        }
        if (paramMode == ParamMode.PROPERTY) { // property 不进行 assistant 参数整合
            return;
        }

        Start start = gaiFlow.getStart();
        List<ParamDefinition> paramDefs = start.getInputParams();
        // Collectors.toMap throws IllegalStateException if two Start input parameters share a
        // name.
        Map<String, ParamDefinition> paramDefMap = paramDefs.stream()
                .collect(Collectors.toMap(ParamDefinition::getName, Function.identity()));
        for (Map.Entry<String, String> entry : inParams.entrySet()) {
            String paramName = entry.getKey();
            // Each input not already defined on Start becomes a public constant string parameter
            // in both directions under the "system" group. For example, if Start defines only
            // "question" and the inputs hold "system.user_input" = "hi", then "system.user_input"
            // is added with constant "hi".
            if (!paramDefMap.containsKey(paramName)) {
                BasicParamDefinition paramDefinition = ParamDefinitionBuilder.string(paramName)
                        .constant(entry.getValue())
                        .asBoth()
                        .makePublic()
                        .build();
                start.addParam("system", paramDefinition);
            }
        }
    }

    /**
     * 运行一个指定的静态流程 flow
     *
     * @param context 用户请求的上下文
     * @param message 启动流程消息体
     * @return 执行结果
     */
    public static Result startFlow(Context context, StartFlowMessage message) {
        // The license check runs first, then the flowCancelled flag is cleared so isStopped
        // reports false for the new run, and an OK feedback event is reported, all before any flow
        // is built.
        long processId = message.getProcessId();
        // 检查许可
        GPTLicenseHelper.checkLicWithContext(context, "gai_process", processId);
        // 清除cancel
        FlowCacheData.clearCache(context.getChatSessionId(), "flowCancelled");
        // 上报执行OK
        IUserFeedbackService.create().reportUserFeedback(new UserFeedbackEventParams(context.getSlideenv(),
                context.getChatTraceId(), context.getTraceId(), UserFeedbackTypeEnum.OK.getId(), KDDateUtils.now().getTime()));
        //构建入参：system.user_attachments，system.user_gai_attachments_id
        Map<String, String> inParams = message.getInParams() != null ? message.getInParams() : new HashMap<>();

        //构建入参：系统参数
        extractUserAttachments(inParams, message.getUserInput());
        // The map may be a fresh one, so it is set back on the message; executeFlow reads
        // _EnableNodeRecords and _Profile from it, and serialises the whole message as the runtime
        // input.
        message.setInParams(inParams);

        // 获取或构建 flow，缓存前增加额外的入参定义
        Consumer<Flow> beforeFlowCacheAction = flow -> {
            // 增加额外的入参定义
            addExtendParamDefinitions(flow, inParams);
        };
        // The consumer captures the same map after attachment extraction, so the extension
        // definitions include the system.user_* entries just added.
        Flow gaiFlow = FlowCacheData.createFlow(message.getChatSessionId(), processId, beforeFlowCacheAction);
        // 加锁执行流程
        return FlowRuntimeLock.invokeWithLock(context.getChatSessionId(), gaiFlow.getId(),
                () -> executeFlow(context, message, gaiFlow));
    }

    // The entire start message, serialised as JSON, is the single argument passed to
    // runtime.execute.
    private static Result executeFlow(Context context, StartFlowMessage message, Flow gaiFlow) {
        Object[] inArgs = {
                JSONObject.toJSONString(message)
        };

        // 获取RoundContext，如不存在，创建新的并放入当前线程
        Optional<RoundContext> roundContextOptional = RoundContext.getFromCurrentThread();
        // An existing thread-bound round is reused; otherwise a new one is created and bound to
        // the current thread.
        RoundContext roundContext = roundContextOptional.orElseGet(() -> RoundContext.createForCurrentThread(context.getChatSessionId()));

        // _EnableNodeRecords is a JSON array of node ids; for example "[101,102]" enables
        // both-direction recording for nodes 101 and 102 of this flow. A parse error is only
        // logged, so the flow still runs.
        String enableNodeRecords = message.getInParams().get("_EnableNodeRecords");
        if (org.apache.commons.lang3.StringUtils.isNotBlank(enableNodeRecords)) {
            try {
                List<Long> enableNodeRecordArr = JSON.parseArray(enableNodeRecords, Long.class);
                for (Long enableNodeRecord: enableNodeRecordArr) {
                    roundContext.getConfigManager().enableNodeRecord(gaiFlow.getId(), enableNodeRecord, ParamDirection.BOTH);
                }
            } catch (Exception e) {
                log.error("EnableNodeRecords parse error", e);
            }
        }

        // 构建运行用的 Flow 对象
        Flow actualFlow = gaiFlow;
        // buildFlow picks property-based or factory-based construction from the flow's param mode.
        kd.ai.gai.flow.flow.core.Flow flow = buildFlow(context, actualFlow);

        // 开始流程追踪
        TraceUtil.startFlow(context, gaiFlow, message.getProcessId());

        IAppCache appCache = EngineCache.getAppCache(context.getChatSessionId());
        // The trace id is read after TraceUtil.startFlow, from the app cache under this flow's
        // trace key, and is returned in the result.
        String traceId = appCache.get(TraceUtil.flowTraceKey(gaiFlow.getId()), String.class);

        log.info("--------flow.dumpDiagram--------\n{}", flow.dumpDiagram());
        // 从 flow 中构建 runtime 进行调用
        FlowRuntime runtime = flow.newInstance();
        // Profile starts as NONE; only an _Profile value exactly equal to "DEBUG" switches to
        // debug and full round recording.
        runtime.setProfile(Profile.NONE);
        String profile = message.getInParams().get("_Profile");
        if (org.apache.commons.lang3.StringUtils.equals(profile, Profile.DEBUG.name())) {
            runtime.setProfile(Profile.DEBUG);
            roundContext.getConfigManager().setGlobalMode(RoundRecordMode.DEBUG_FULL);
        }
        try {
            // 初始化 runtime 上下文
            initRuntimeContext(context.getChatSessionId(), gaiFlow.getId(), runtime);
            // 执行流程
            runtime.execute(inArgs);
        } catch (AsyncThreadsFailedException ex) {
            log.error("流程执行时，异步分支线程发生异常", ex);
            // As in resumeFlow, the first async branch failure is rethrown without marking the
            // round as errored.
            throwSuppressedException(ex);
        } catch (Exception ex) {
            log.error("流程执行发生异常", ex);
            // 出现异常，round 需要结束，释放相关资源
            roundContext.error();
            throw ex;
        } finally {
            // The same finally sequence as resumeFlow: cache update first, then the interrupt
            // drain, both run on success and on failure.
            updateFlowCache(roundContext, context.getChatSessionId(), gaiFlow, runtime);
            // 执行可恢复点
            resumeNextInterruptPoint(context.getChatSessionId(), gaiFlow.getId());
        }
        // Errors.OK is returned whenever execute returns without throwing, whether or not the
        // runtime reached its end.
        Result result = new Result(Errors.OK);
        result.setTraceId(traceId);
        return result;
    }

    // Every exception is caught and logged here; because this runs inside finally blocks, a throw
    // would otherwise replace the exception already propagating from the run.
    private static void updateFlowCache(RoundContext roundContext, String chatSessionId, Flow gaiFlow, FlowRuntime runtime) {
        try {
            long flowId = gaiFlow.getId();
            // 流程终止了
            if (isRuntimeEnd(runtime)) {
                // A cancelled or terminated runtime stops the round, while a closed runtime or a
                // suspended runtime with an error completes it; either way the flow is then
                // removed from the cache.
                if (isRuntimeTerminated(runtime)) {
                    roundContext.stop();
                } else {
                    roundContext.completeRound();
                }
                // Once the flow is cleared, later signals for this flow id fail with
                // flow-not-existed.
                FlowCacheData.clearFlow(chatSessionId, flowId);
                log.info(String.format("flow end ,clearFlow,runtimeId=%s,flowId=%s,closed=%s",
                        runtime.getId() == null ? "" : runtime.getId(),
                        flowId, runtime.isClosed()));
            } else {
                // 缓存对象
                FlowCacheData.putRuntimeDoc(chatSessionId, gaiFlow, runtime);
                // A runtime that has not ended, such as one suspended without an error, is cached
                // so that a later callback can resume it.
                log.info(String.format("flow end ,cacheFlowRuntime,runtimeId=%s,flowId=%s,closed=%s",
                        runtime.getId() == null ? "" : runtime.getId(),
                        flowId, runtime.isClosed()));
            }
            // The thread binding is removed in both branches, so the next resume obtains the round
            // through getOrRestoreFromCurrentThread.
            RoundContext.removeFromCurrentThread(chatSessionId);
        } catch (Exception ex) {
            log.error("缓存或持久化流程时发生异常", ex);
        }
    }

    // A suspended runtime without an error does not count as ended, because it is waiting to be
    // resumed.
    private static boolean isRuntimeEnd(FlowRuntime runtime) {
        // 流程是否结束(包括异常 / 正常结束 / 主动结束)
        return runtime.getCancellationToken().isCancelled()
                || runtime.isClosed()
                || (runtime.isSuspended() && runtime.getError() != null)
                || runtime.isTerminated();
    }

    // Only cancellation or explicit termination counts as stopped; this subset decides between
    // stop and completeRound.
    private static boolean isRuntimeTerminated(FlowRuntime runtime) {
        // 流程是否主动结束
        return runtime.getCancellationToken().isCancelled()
                || runtime.isTerminated();
    }

    // 取出异步分支的首个异常抛出，KDException 类型原样抛出
    private static void throwSuppressedException(AsyncThreadsFailedException ex) {
        // With no suppressed exceptions the AsyncThreadsFailedException itself is rethrown.
        Throwable[] throwables = ex.getSuppressed();
        if (throwables == null || throwables.length == 0) {
            throw ex;
        }

        Throwable throwable = throwables[0];
        // Only the first suppressed exception is followed, recursing through nested async failures
        // until a non-async cause is reached.
        if (throwable instanceof AsyncThreadsFailedException) {
            throwSuppressedException((AsyncThreadsFailedException)throwable);
            return;
        }

        // A NodeExecuteException is unwrapped one level to its cause; a null cause ends up wrapped
        // as new RuntimeException(null).
        if (throwable instanceof NodeExecuteException) {
            throwable = throwable.getCause();
        }

        if (throwable instanceof KDException) {
            throw (KDException)throwable;
        } else if (throwable instanceof kd.ai.gai.exception.KDException) {
            throw (kd.ai.gai.exception.KDException)throwable;
        } else {
            // Any other cause, checked or unchecked, is wrapped in a RuntimeException so it can be
            // thrown from this method.
            throw new RuntimeException(throwable);
        }
    }

    /**
     * 提取附件：用户级（现仅文件类型）
     *
     * @param inParams 调用参数
     * @param userInput 用户输入
     */
    public static void extractUserAttachments(Map<String, String> inParams, String userInput) {
        //步骤1：清除userInput中的标签内容
        String plainUserInput = AnnotationService.clearTags(userInput);
        //步骤2：整合文件id列表
        // 1：参数system.user_gai_attachments_id
        String cusGaiAttachmentIds = inParams.getOrDefault("system.user_gai_attachments_id", "");
        // 2：@文件类型
        List<String> fileIdList = AnnotationService.parseCosmicFile(userInput);
        // Comma-separated ids are appended to the annotation-derived ids in order, skipping
        // duplicates. For example, annotations ["5"] and parameter "5,7" give ["5","7"]. Any
        // non-numeric piece, including the empty piece in "1,,2", throws a business exception.
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(cusGaiAttachmentIds)) {
            String[] gaiIdArr = cusGaiAttachmentIds.split(",");
            for (String gaiId : gaiIdArr) {
                if (!org.apache.commons.lang3.StringUtils.isNumeric(gaiId)) {
                    throw new KDBizException(ResManager.loadKDString("参数[%1$s]传入值无效。", "FlowEngine_0", "ai-gai-core", "system.user_gai_attachments_id"));
                }
                if (!fileIdList.contains(gaiId)) {
                    fileIdList.add(gaiId);
                }
            }
        }
        //步骤3：根据fileIdList查询附件主键
        List<Long> userAttachmentIdList = FileService.queryAttPkIdList(fileIdList);

        // Both lists are joined with commas, so an empty list becomes an empty string.
        String userAttachmentIds = org.apache.commons.lang3.StringUtils.join(userAttachmentIdList, ",");
        String userGaiAttachmentIds = org.apache.commons.lang3.StringUtils.join(fileIdList, ",");

        // All three system entries are overwritten. system.user_gai_attachments_id now holds the
        // merged list, and system.user_input holds the tag-free input, or an empty string when
        // that is null.
        inParams.put("system.user_attachments", userAttachmentIds);
        inParams.put("system.user_gai_attachments_id", userGaiAttachmentIds);
        inParams.put("system.user_input", org.apache.commons.lang3.StringUtils.defaultString(plainUserInput));
    }

    // 按参数模式选择构建方式：property 方式或 FlowBuilderFactory 构建
    public static kd.ai.gai.flow.flow.core.Flow buildFlow(Context context, Flow gaiFlow) {
        // The mode is resolved the same way as in addExtendParamDefinitions: empty means PROPERTY,
        // otherwise the value must be an exact constant name.
        String flowParamMode = gaiFlow.getParamMode();
        ParamMode paramMode;
        if (StringUtils.isEmpty(flowParamMode)) {
            paramMode = ParamMode.PROPERTY;
        } else {
            paramMode = ParamMode.valueOf(flowParamMode);
        }
        if (paramMode == ParamMode.PROPERTY) {
            return FlowUtils.buildFlowWithNodeProperty(context, gaiFlow);
        } else {
            return FlowBuilderFactory.build(context, gaiFlow);
        }
    }

    public static void terminateFlow(String chatSessionId, long flowId) {
        // This uses invokeWithTryLock, not the invokeWithLock used by the start and resume paths.
        // A missing runtime or flow ends the call quietly.
        FlowRuntimeLock.invokeWithTryLock(chatSessionId, flowId, () -> {
            FlowRuntime runtime = FlowCacheData.getRuntime(chatSessionId, flowId);
            if (runtime == null) {
                return;
            }
            Flow gaiFlow = FlowCacheData.getFlowById(chatSessionId, flowId);
            if (gaiFlow == null) {
                return;
            }
            // 获取 roundContext 信息
            RoundContext roundContext = RoundContext.getOrRestoreFromCurrentThread(chatSessionId);
            log.info("flow end FlowEngine terminateFlow, status=" + runtime.getState());
            try {
                // 设置 cancellationToken
                CancellationToken cancellationToken = FlowCancelManager.createCancellationToken(chatSessionId, flowId);
                cancellationToken.cancel();
                runtime.setCancellationToken(cancellationToken);
                runtime.terminate();
            } finally {
                updateFlowCache(roundContext, chatSessionId, gaiFlow, runtime);
            }
        });
    }

    // The flow id is resolved in order: the flowId argument, then the context, then the session's
    // stored current flow id. For example, an empty argument with context flow id 0 falls back to
    // the session's current flow id, which is 0 when nothing is stored. A non-numeric argument
    // makes Long.parseLong throw.
    public static void stopChat(Context context, String taskId, String flowId) {
        long lFlowId;
        // 1.flow上送
        if (!StringUtils.isEmpty(flowId)) {
            lFlowId = Long.parseLong(flowId);
        } else {
            // 2.flow从上下文获取
            lFlowId = context.getFlowId();
        }
        // 3.通过chatSessionId获取
        if (lFlowId <= 0) {
            lFlowId = getSessionCurrentFlowId(context.getChatSessionId());
        }
        // 终止message
        StopStreamMessage stopStreamMessage = new StopStreamMessage();
        stopStreamMessage.setTaskId(taskId);
        stopStreamMessage.setFlowId(lFlowId);
        HandlerFactory.runHandler(context, stopStreamMessage);
    }

    /**
     * <pre>
     *      获取参数模式
     * </pre>
     *
     * @return 参数模式
     */
    public static ParamMode getParamMode(Execution e) {
        // A missing attribute means PROPERTY; any other value is cast, so the attribute must hold
        // a ParamMode instance or a ClassCastException follows.
        Object value = e.getDefine().getFlow().getAttribute(FlowAttribute.PARAM_MODE.name());
        if (value == null) {
            return ParamMode.PROPERTY;
        }
        return (ParamMode)value;
    }


    /**
     * 返回当前会话是否被暂停了
     *
     * @param chatSessionId 会话
     */
    public static boolean isStopped(String chatSessionId) {
        // The flag is cleared by startFlow. Only an empty value counts as not stopped; otherwise
        // Boolean.parseBoolean decides, so "TRUE" gives true and any other text gives false.
        String cache = FlowCacheData.getCache(chatSessionId, "flowCancelled");
        if (StringUtils.isEmpty(cache)) {
            return false;
        }
        log.info("isStopped:{}", cache);
        return Boolean.parseBoolean(cache);
    }

    // Returns the host IP registered for this instance id in the service list, or the local IP
    // address when no registered service matches.
    public static String getCurrentInstanceHost() {
        String instanceId = Instance.getInstanceId();
        List<ServiceInfo> serviceInfoList = ServiceInfoFactory.get().getServiceList();
        for (ServiceInfo serviceInfo : serviceInfoList) {
            if (serviceInfo.getInstanceId().equals(instanceId)) {
                return serviceInfo.getHostIp();
            }
        }
        return NetAddressUtils.getLocalIpAddress();
    }

    /**
     * 设置flow所在的host实例，用于判断是否同一host
     */
    public static void setFlowHost(String chatSessionId, long flowId, String host) {
        // The key is scoped to session and flow, so each flow of a session records its own host.
        String hostKey = FlowCacheData.getFlowHostKey(chatSessionId, flowId);
        FlowPersistStore.put(chatSessionId, hostKey, host);
    }

    /**
     * 获取flow所在host
     */
    public static String getFlowHost(String chatSessionId, long flowId) {
        String hostKey = FlowCacheData.getFlowHostKey(chatSessionId, flowId);
        return FlowPersistStore.get(chatSessionId, hostKey);
    }

    /**
     * 设置会话的当前flowId
     */
    private static void setSessionCurrentFlowId(String chatSessionId, long flowId) {
        // Written only to the flow cache; getSessionCurrentFlowId also checks FlowPersistStore
        // under the same key.
        String key = FlowCacheData.getSessionCurrentFlowIdKey(chatSessionId);
        FlowCacheData.putCache(chatSessionId, key, String.valueOf(flowId));
    }

    /**
     * 获取会话的当前flowId
     */
    private static long getSessionCurrentFlowId(String chatSessionId) {
        // The flow cache is checked first, then FlowPersistStore. 0 means no current flow, and a
        // stored non-numeric value makes Long.parseLong throw.
        String key = FlowCacheData.getSessionCurrentFlowIdKey(chatSessionId);
        String flowId = FlowCacheData.getCache(chatSessionId, key);
        if (kd.bos.util.StringUtils.isEmpty(flowId)) {
            flowId = FlowPersistStore.get(chatSessionId, key);
        }
        if (kd.bos.util.StringUtils.isEmpty(flowId)) {
            return 0;
        }
        return Long.parseLong(flowId);
    }
}
