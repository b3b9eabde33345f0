/*
 * Adds breakpoint suspension and trace-log saving to parameter-aware flow node executions. When
 * the input flag "debug_is_debug" is true, cacheDebugVarValue writes the execution's memory
 * properties and debug info to the session cache, and it suspends the flow engine when the
 * configured debug node id equals this action's id. Trace logs live on the nearest execution up
 * the parent chain whose node is flagged REQUIRES_TRACE_LOG. That log is created lazily under
 * "NODE_LOG" and is linked to a parent log found through "CURRENT_PARENT_LOG". saveNodeTraceLog
 * turns lifecycle events into a Result, using getErrorCode to turn exceptions into error codes,
 * and saves child logs before the node's own log.
 */
package kd.ai.gai.core.flow.biz;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.ai.gai.core.cache.SessionCache;
import kd.ai.gai.core.domain.vo.DebugInfo;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.flow.build.attribute.NodeAttribute;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;
import kd.ai.gai.core.flow.runtime.FlowEngine;
import kd.ai.gai.core.trace.entity.FlowNodeLog;
import kd.ai.gai.core.trace.util.TraceUtil;
import kd.ai.gai.core.util.FlowUtils;
import kd.ai.gai.exception.KDException;
import kd.ai.gai.flow.debugger.DebuggerAction;
import kd.ai.gai.flow.flow.core.AsyncThreadsFailedException;
import kd.ai.gai.flow.flow.core.Event;
import kd.ai.gai.flow.flow.core.Execution;
import kd.ai.gai.flow.flow.core.FlowRuntime;
import kd.ai.gai.flow.flow.core.Node;
import kd.ai.gai.flow.flow.core.exception.NodeExecuteException;
import kd.ai.gai.flow.flow.core.i.model.NodeImpl;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

import org.apache.commons.lang3.StringUtils;

/**
 * <pre>
 * 扩展点
 * 这个类主要用于处理节点的debug逻辑
 *
 * </pre>
 */
public abstract class DebugNodeExecution<T extends Action> extends ParamNodeExecution<T> implements DebuggerAction {

    public DebugNodeExecution(Context context, Flow gaiFlow, T action) {
        super(context, gaiFlow, action);
    }

    /**
     * Reads the first input value of "debug_is_debug" as text; only the text true, in any letter
     * case, turns debug mode on, and an absent value counts as off.
     */
    protected boolean isDebug(Execution e) {
        Object isDebugObj = getParamManager().getParamValue(e, 0 ,"debug_is_debug", ParamDirection.INPUT);
        return isDebugObj != null && Boolean.parseBoolean((String)isDebugObj);
    }

    /**
     * Does nothing outside debug mode. The cache key is built from the user id and the flow
     * definition id, so user 1001 on definition 42 gives "debugProcessResult_1001_42", and each
     * node that runs overwrites the previous entry.
     */
    protected void cacheDebugVarValue(Execution e) {
        if (isDebug(e)) {
            String debugResultCacheKey = String.format("%s_%s_%s", "debugProcessResult",
                    RequestContext.get().getCurrUserId(), gaiFlow.getDefId());
            // cache 变量
            Map<String, Object> properties = FlowUtils.getMemoryProperties(e);
            // Records the chat session id in the snapshot so the cached entry names the session it
            // came from.
            properties.put(FlowUtils.getPropertyName(0, "system.chat_sessionid"), context.getChatSessionId());
            DebugInfo debugInfo = JSONObject.parseObject(FlowUtils.getNodePropertyStr(e, 0, "debug_info"), DebugInfo.class);
            // The debug node id is compared as a decimal integer with this action's id; for
            // example "7" matches action 7, and only then is the runtime snapshotted and the flow
            // suspended.
            if (StringUtils.isNotEmpty(debugInfo.getDebugNodeId()) && Integer.parseInt(debugInfo.getDebugNodeId()) == action.getId()) {
                FlowRuntime runtime = e.getRuntime();
                // The runtime state is serialized into debugInfo before FlowEngine.suspend is
                // called, so the cached snapshot reflects the state at the breakpoint.
                Map<String, Object> runtimeDoc = runtime.toJson();
                debugInfo.setRuntimeDoc(runtimeDoc);
                debugInfo.setFlowId(gaiFlow.getId());
                debugInfo.setSuspend(true);
                FlowEngine.suspend(context.getChatSessionId(), gaiFlow.getId(), runtime);
            } else {
                debugInfo.setSuspend(false);
            }
            // Set on every debug pass whether or not the flow suspends, so the cache names the
            // last node that ran.
            debugInfo.setExecNodeId(action.getId());
            // The updated debug info is put back into the property map before the whole map is
            // serialized, so the cache holds both in one JSON string.
            properties.put(FlowUtils.getPropertyName(0, "debug_info"), JSONObject.toJSONString(debugInfo));
            SessionCache.get().put(debugResultCacheKey, JSONObject.toJSONString(properties));
        }
    }

    /**
     * Empty hook; subclasses may override it to react when a breakpoint is added or removed.
     */
    @Override
    public void onAttachBreakpoint() {

    }

    @Override
    public void onDetachBreakpoint() {

    }

    /**
     * Gets or creates the node's log, records its input and output parameters and ends it with the
     * result. Any child log that is still open is closed with the same result, and each child is
     * saved before the parent log.
     */
    protected void saveTraceLog(Execution e, Result result) {
        IFlowNodeLog log = getLog(e);
        // 设置参数
        log.logInputParams(getInputParamMap(e));
        log.logOutputParams(getOutputParamMap(e));

        // 结束日志
        log.logEnd(result);

        // 保存子节点的日志, 如果节点没有处于结束状态那么更新为“结束”状态
        ((FlowNodeLog)log).getChildLogs().forEach((key, value) -> {
            // An end time of 0 marks a child that never ended, so it inherits the parent node's
            // result.
            if (value.getEndTime() == 0) {
                value.logEnd(result);
            }
            // 保存日志
            TraceUtil.saveFlowLog(value);
        });
        TraceUtil.saveFlowLog((FlowNodeLog)log);
    }

    protected void saveErrorTraceLog(Execution e, Throwable error) {
        saveTraceLog(e, new Result(getErrorCode(error, "")));
    }

    protected ErrorCode getErrorCode(Throwable error) {
        return getErrorCode(error, "");
    }

    /**
     * A null error maps to Errors.OK. A NodeExecuteException is unwrapped to its cause with the
     * same prefix, so a wrapper with no cause also yields OK.
     */
    protected ErrorCode getErrorCode(Throwable error, String prefixMessage) {
        ErrorCode errorCode;
        if (error != null) {
            if (error instanceof AsyncThreadsFailedException) {
                // 并行分支中的异常
                errorCode = getAsyncThreadsFailedExceptionErrorCode((AsyncThreadsFailedException)error);
            } else if (error instanceof NodeExecuteException) {
                // ai flow 流程框架的异常
                return getErrorCode(error.getCause(), prefixMessage);
            } else if (error instanceof KDException) {
                // gai 异常
                KDException gaiKDException = (KDException) error;
                errorCode = new ErrorCode(gaiKDException.getErrorCode().getCode(), gaiKDException.getMessage());
            } else if (error instanceof kd.bos.exception.KDException) {
                // dme 异常
                kd.bos.exception.KDException kdException = (kd.bos.exception.KDException) error;
                errorCode = new ErrorCode(kdException.getErrorCode().getCode(), kdException.getMessage());
            } else {
                // 默认异常
                errorCode = Errors.nodeExecuteError(action.getName(), error.getMessage());
            }
        } else {
            errorCode = Errors.OK;
        }

        // The prefix is added only to non-OK codes; for example, prefix "p" and message "timeout"
        // give "p: timeout".
        if (!errorCode.getCode().equals(Errors.OK.getCode()) && StringUtils.isNotEmpty(prefixMessage)) {
            String newErrMsg = String.format("%s: %s", prefixMessage, errorCode.getMessage());
            errorCode = new ErrorCode(errorCode.getCode(), newErrMsg);
        }
        return errorCode;
    }

    /**
     * Only the first suppressed throwable is examined. With none, a generic node error carrying
     * the parallel exception's message is returned.
     */
    private ErrorCode getAsyncThreadsFailedExceptionErrorCode(AsyncThreadsFailedException error) {
        // 并行分支中的异常
        Throwable[] throwables = error.getSuppressed();
        if (throwables == null || throwables.length == 0) {
            return Errors.nodeExecuteError(action.getName(), error.getMessage());
        }
        Throwable cause = throwables[0];
        if (cause instanceof NodeExecuteException) {
            // ai flow 流程框架的异常
            Node node = ((NodeExecuteException) cause).getNode();

            // The cause is unwrapped once here, so the fallback below converts the inner exception
            // rather than the framework wrapper.
            cause = cause.getCause();
            // The failing node's NODE_ID attribute must read as an integer through toString.
            if (node != null && node.getAttribute(NodeAttribute.NODE_ID.name()) != null) {
                int actionId = Integer.parseInt(node.getAttribute(NodeAttribute.NODE_ID.name()).toString());
                Action srcAction = gaiFlow.findActionById(actionId);
                // Falls back to the numeric id as text when the flow has no action with that id.
                String srcActionName = srcAction == null ? String.valueOf(actionId) : srcAction.getName();
                // Returned directly with an empty code string, so no prefix is added and the
                // message names only the branch that failed first.
                return new ErrorCode("", ResManager.loadKDString("因【%s】节点运行失败，其他并行分支同步失败", "DebugNodeExecution_0", "ai-gai-core", srcActionName));
            }
        }
        // 其他情况按原始异常生成错误码，并以并行异常信息作前缀
        return getErrorCode(cause, error.getMessage());
    }

    // 保存轨迹
    protected void saveNodeTraceLog(Execution e, Event event) {
        // Events the node is not meant to log end here before any log is created.
        if (isNotTraceLog(e, event)) {
            return;
        }

        // Completed saves OK. Suspended or terminated saves the runtime's error when one is set,
        // otherwise a SUSPEND or TERMINATED code, and any other event saves nothing.
        if (event == Event.ON_COMPLETED) {
            // 完成
            saveTraceLog(e, new Result(Errors.OK));
        } else if (event == Event.ON_SUSPENED || event == Event.ON_TERMINATED) {
            // 挂起
            // 终止
            Throwable ex = e.getRuntime().getError();
            if (ex != null) {
                saveErrorTraceLog(e, ex);
            } else {
                saveTraceLog(e, new Result(event == Event.ON_SUSPENED ? getFlowSuspendErrorCode() : getFlowTerminateErrorCode()));
            }
        }
    }

    /**
     * Returns true when nothing should be saved. An unflagged node never logs, and completion
     * always logs. A suspend or terminate is skipped only when the node defines an ASYNC_END
     * pattern and the execution holds "async_threads"; all other events are skipped.
     */
    protected boolean isNotTraceLog(Execution e, Event event) {
        Object bRequireTraceLog = e.getDefine().getAttribute(NodeAttribute.REQUIRES_TRACE_LOG.name());
        // The attribute must be a Boolean or absent; null counts as false.
        if (bRequireTraceLog == null || !(Boolean) bRequireTraceLog) {
            // 不需要轨迹日志
            return true;
        } else {
            if (event == Event.ON_COMPLETED) {
                // 完成事件需要保存轨迹
                return false;
            } else if (event == Event.ON_SUSPENED) {
                //  被挂起
                return ((NodeImpl) (e.getDefine())).getPattern("ASYNC_END") != null && e.contains("async_threads");
            } else if (event == Event.ON_TERMINATED) {
                //  被终止
                return ((NodeImpl) (e.getDefine())).getPattern("ASYNC_END") != null && e.contains("async_threads");
            } else {
                return true;
            }
        }
    }

    protected ErrorCode getFlowSuspendErrorCode() {
        return new ErrorCode("SUSPEND", ResManager.loadKDString("被挂起，暂停执行", "DebugNodeExecution_1", "ai-gai-core"));
    }

    protected ErrorCode getFlowTerminateErrorCode() {
        return new ErrorCode("TERMINATED", ResManager.loadKDString("被终止，暂停执行", "DebugNodeExecution_2", "ai-gai-core"));
    }

    /**
     * The parent id comes from the nearest ancestor's CURRENT_PARENT_LOG, otherwise from the
     * execution's "RuntimeParentLogId", otherwise it is empty text.
     */
    protected IFlowNodeLog createLog(Execution e) {
        FlowNodeLog parentLog = (FlowNodeLog) getParentLog(e);
        String runtimeParentLogId = e.get("RuntimeParentLogId") == null ? "" : e.get("RuntimeParentLogId").toString();
        String parentId = parentLog == null ? runtimeParentLogId : parentLog.getId();
        String runtimeId = e.getRuntimeId();
        FlowNodeLog flowNodeLog = FlowNodeLog.create(runtimeId, parentId, context, gaiFlow, action);
        e.setProperty("NODE_LOG", flowNodeLog);
        // Publishing the new log as CURRENT_PARENT_LOG lets getParentLog in descendant executions
        // pick it up as their parent.
        setParentLog(e, flowNodeLog);
        return flowNodeLog;
    }

    /**
     * A null execution yields null. Otherwise the log is kept on the log-root execution, so the
     * unflagged executions beneath that root share one log.
     */
    protected IFlowNodeLog getLog(Execution e) {
        if (e == null) {
            return null;
        }
        Execution rootE = getNodeRootExecution(e);
        Object nodeLog = rootE.getProperty("NODE_LOG");
        if (nodeLog == null) {
            return  createLog(rootE);
        }
        return (IFlowNodeLog) nodeLog;
    }

    /**
     * The search starts at the parent rather than at e itself and climbs until it finds
     * CURRENT_PARENT_LOG; it returns null past the top.
     */
    protected IFlowNodeLog getParentLog(Execution e) {
        Execution parentExecution = e.getParent();
        if (parentExecution == null) {
            return null;
        }
        Object nodeLog = parentExecution.getProperty("CURRENT_PARENT_LOG");
        if (nodeLog == null) {
            return  getParentLog(parentExecution);
        }
        return (IFlowNodeLog) nodeLog;
    }

    protected void setParentLog(Execution e, IFlowNodeLog log) {
        if (e == null) {
            return;
        }
        Execution rootE = getNodeRootExecution(e);
        rootE.setProperty("CURRENT_PARENT_LOG", log);
    }

    /**
     * Climbs from e through its parents to the first one whose node is flagged REQUIRES_TRACE_LOG;
     * when none is flagged, e itself is returned.
     */
    private Execution getNodeRootExecution(Execution e) {
        Execution rootE = e;
        // 获取需要记录Log的Execution
        while (rootE != null) {
            Object bRequireTraceLog = rootE.getDefine().getAttribute(NodeAttribute.REQUIRES_TRACE_LOG.name());
            if (bRequireTraceLog == null || !(Boolean) bRequireTraceLog) {
                // 不需要轨迹日志
                rootE = rootE.getParent();
            } else {
                return rootE;
            }
        }
        return e;
    }

}
