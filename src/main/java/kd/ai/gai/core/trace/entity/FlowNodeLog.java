/*
 * Records one execution of a flow node: the flow instance and trace it belongs to, who ran it, its
 * inputs, outputs, metadata, timing and result code, with nested child logs for sub-runs. create
 * builds a started log from the engine's context, flow and action, filling in the ids, a step type
 * mapped from the node type, and the flow's trace id. The node then adds data through the
 * IFlowNodeLog methods and finishes with logEnd. createChildLog copies the parent's identity
 * fields into a child whose id is prefixed with the parent's id. The maps are never null: they
 * start empty, and their setters replace null with an empty map, so the log methods can put into
 * them without checks.
 */
package kd.ai.gai.core.trace.entity;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.enuz.ProcessNodeType;
import kd.ai.gai.core.flow.biz.IFlowNodeLog;
import kd.ai.gai.core.trace.constant.Constant;
import kd.ai.gai.core.trace.util.TraceUtil;
import kd.bos.context.RequestContext;
import kd.bos.exception.ErrorCode;

/**
 * 流程节点的执行日志：节点的输入、输出、元数据、起止时间与结果，可有子日志（如循环或批处理的每一轮）。
 * 日志随流程运行状态一起序列化保存，节点结束后由 TraceUtil.saveFlowLog 写入流程的调用追踪（gai_log 的步骤）。
 * 日志 id 为节点的运行 id；子日志 id 为父日志 id 加 "." 与子日志标识，如 "abc.index_2"。
 */
public class FlowNodeLog implements IFlowNodeLog, Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String parentId;
    /**
     * The engine's runtime id exactly as given, so it can be null or empty even when id received a
     * random value.
     */
    private String runtimeId;
    private String chatSessionId;
    /**
     * The flow instance id (Flow.getId), as distinct from processId below, which holds the flow's
     * definition id (getDefId).
     */
    private long flowId;
    private long processId;
    private String processName;
    private int nodeId;
    private String stepType;
    /**
     * Stays 0 while the flow's trace is unknown; TraceUtil.saveFlowLog resolves it and writes it
     * back.
     */
    private long traceId;
    private long userId;
    /**
     * Both times are epoch milliseconds; endTime stays 0 until logEnd runs.
     */
    private long startTime;
    private long endTime;
    /**
     * Null until logEnd, which then stores the code text and message of the result's ErrorCode.
     */
    private String errorCode;
    private String errorMsg;
    private Map<String, Object> inputParams = new LinkedHashMap<>();
    private Map<String, Object> outputParams = new LinkedHashMap<>();
    private Map<String, Object> metaData = new LinkedHashMap<>();
    /**
     * Keyed by the id passed to createChildLog, not the child's full id. A second child with the
     * same key replaces the first but keeps the first one's position in the LinkedHashMap.
     */
    private Map<String, FlowNodeLog> childLogs = new LinkedHashMap<>();

    public FlowNodeLog() {
    }

    /**
     * A started log of the node action in the flow instance. The id is the execution's runtime id
     * (a random id when it has none); parentId is the log it hangs under ("" for a top node).
     */
    public static FlowNodeLog create(String runtimeId, String parentId, Context context, Flow gaiFlow, Action action) {
        FlowNodeLog log = new FlowNodeLog();
        // A dash-free random UUID (32 hex characters) stands in when the runtime id is missing,
        // because saveFlowLog derives the step id from this id.
        log.setId(runtimeId == null || runtimeId.isEmpty() ? UUID.randomUUID().toString().replace("-", "") : runtimeId);
        log.setRuntimeId(runtimeId);
        // An empty parentId marks a top-level log; saveFlowLog links a parent step only when this
        // is non-empty.
        log.setParentId(parentId == null ? "" : parentId);
        if (context != null) {
            log.setChatSessionId(context.getChatSessionId());
        }
        if (gaiFlow != null) {
            log.setFlowId(gaiFlow.getId());
            log.setProcessId(gaiFlow.getDefId());
            log.setProcessName(gaiFlow.getName());
        }
        if (action != null) {
            log.setNodeId(action.getId());
            log.setName(action.getName());
            log.setStepType(toStepType(action));
        } else {
            log.setStepType(Constant.StepType.OTHER.getType());
        }
        // The trace lookup needs a chat session. With no flow the flowId is 0, so getFlowTraceId
        // returns null and the trace id stays 0 until saveFlowLog resolves it.
        Long traceId = log.getChatSessionId() == null ? null : TraceUtil.getFlowTraceId(log.getChatSessionId(), log.getFlowId());
        log.setTraceId(traceId == null ? 0L : traceId);
        RequestContext rc = RequestContext.get();
        // Outside a request thread there may be no RequestContext, and the user id is then 0.
        log.setUserId(rc == null ? 0L : rc.getCurrUserId());
        log.setStartTime(System.currentTimeMillis());
        return log;
    }

    @Override
    public void logInputParams(Map<String, Object> params) {
        if (params != null) {
            // putAll merges: keys logged earlier are overwritten and all others are kept.
            inputParams.putAll(params);
        }
    }

    @Override
    public void logOutputParams(Map<String, Object> params) {
        if (params != null) {
            outputParams.putAll(params);
        }
    }

    /**
     * Ends the log now with the result's code and message (OK when there is none).
     */
    @Override
    public void logEnd(Result result) {
        this.endTime = System.currentTimeMillis();
        // A null result, or one without an error code, is recorded as Errors.OK, so an ended log
        // always has a code. endTime is reset on every call, so a second call moves the end time
        // forward.
        ErrorCode code = result == null || result.getErrorCode() == null ? Errors.OK : result.getErrorCode();
        this.errorCode = code.getCode();
        this.errorMsg = code.getMessage();
    }

    @Override
    public void logInput(String key, Object value) {
        // A single put that overwrites any earlier value for the same key, whether it came from
        // here or from logInputParams.
        inputParams.put(key, value);
    }

    @Override
    public void logOutput(String key, Object value) {
        outputParams.put(key, value);
    }

    @Override
    public void logMetaData(String key, Object value) {
        // saveFlowLog copies this map into the step metadata and then adds nodeName, flow id,
        // logId and parentLogId, which override entries of the same name.
        metaData.put(key, value);
    }

    /**
     * A started child log under this one, kept in the child logs by the given id; its own id is
     * this log's id, "." and the given id.
     */
    @Override
    public IFlowNodeLog createChildLog(String id, String name) {
        FlowNodeLog child = new FlowNodeLog();
        // For example, parent id "abc" and child key "index_2" give "abc.index_2". When saved
        // through saveFlowLog, this id also yields the same stable step id every time within one
        // trace.
        child.setId(this.id + "." + id);
        child.setName(name);
        child.setParentId(this.id);
        child.setRuntimeId(this.runtimeId);
        child.setChatSessionId(this.chatSessionId);
        child.setFlowId(this.flowId);
        child.setProcessId(this.processId);
        child.setProcessName(this.processName);
        child.setNodeId(this.nodeId);
        // Children are marked VIRTUAL rather than taking the node's own type, while keeping the
        // parent's node id, runtime id and trace id.
        child.setStepType(Constant.StepType.VIRTUAL.getType());
        child.setTraceId(this.traceId);
        child.setUserId(this.userId);
        // Each child gets its own start time, and its end time stays 0 until logEnd is called on
        // the child itself.
        child.setStartTime(System.currentTimeMillis());
        // The child is also kept here, so it is serialized together with the parent log.
        childLogs.put(id, child);
        return child;
    }

    private static String toStepType(Action action) {
        ProcessNodeType type;
        try {
            // A failing getNodeType is treated like an unknown type, giving OTHER instead of
            // aborting log creation.
            type = action.getNodeType();
        } catch (RuntimeException e) {
            type = null;
        }
        if (type == null) {
            return Constant.StepType.OTHER.getType();
        }
        switch (type) {
            case Start:
                return Constant.StepType.GPT_PROCESS_START.getType();
            case End:
                return Constant.StepType.GPT_PROCESS_END.getType();
            case Llm:
                return Constant.StepType.LLM.getType();
            // Several node types share a step type: PresetOption and CusOption map to action,
            // Condition and ConditionNode map to condition, and Parallel maps to batch process.
            case PresetOption:
            case CusOption:
                return Constant.StepType.GPT_PROCESS_ACTION.getType();
            case Message:
                return Constant.StepType.GPT_PROCESS_MESSAGE.getType();
            case AskUser:
                return Constant.StepType.ASK_USER.getType();
            case Repo:
                return Constant.StepType.REPO.getType();
            case RepoReply:
                return Constant.StepType.REPO_REPLY.getType();
            case Loop:
                return Constant.StepType.LOOP.getType();
            case Code:
                return Constant.StepType.CODE.getType();
            case Parallel:
                return Constant.StepType.BATCH_PROCESS.getType();
            case Tool:
                return Constant.StepType.TOOL.getType();
            case RecommendQuestion:
                return Constant.StepType.RECOMMEND.getType();
            case QuestionRewrite:
                return Constant.StepType.QUESTION_REWRITE.getType();
            case QuestionSplit:
                return Constant.StepType.QUESTION_SPLIT.getType();
            case Condition:
            case ConditionNode:
                return Constant.StepType.CONDITION.getType();
            default:
                return Constant.StepType.OTHER.getType();
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getRuntimeId() {
        return runtimeId;
    }

    public void setRuntimeId(String runtimeId) {
        this.runtimeId = runtimeId;
    }

    public String getChatSessionId() {
        return chatSessionId;
    }

    public void setChatSessionId(String chatSessionId) {
        this.chatSessionId = chatSessionId;
    }

    public long getFlowId() {
        return flowId;
    }

    public void setFlowId(long flowId) {
        this.flowId = flowId;
    }

    public long getProcessId() {
        return processId;
    }

    public void setProcessId(long processId) {
        this.processId = processId;
    }

    public String getProcessName() {
        return processName;
    }

    public void setProcessName(String processName) {
        this.processName = processName;
    }

    public int getNodeId() {
        return nodeId;
    }

    public void setNodeId(int nodeId) {
        this.nodeId = nodeId;
    }

    public String getStepType() {
        return stepType;
    }

    public void setStepType(String stepType) {
        this.stepType = stepType;
    }

    public long getTraceId() {
        return traceId;
    }

    public void setTraceId(long traceId) {
        this.traceId = traceId;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /**
     * End time in epoch milliseconds; 0 while the node has not ended.
     */
    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public Map<String, Object> getInputParams() {
        return inputParams;
    }

    public void setInputParams(Map<String, Object> inputParams) {
        // Null is replaced with an empty map, so a deserialized log still accepts logInput calls.
        // The same rule holds for the three setters below.
        this.inputParams = inputParams == null ? new LinkedHashMap<>() : inputParams;
    }

    public Map<String, Object> getOutputParams() {
        return outputParams;
    }

    public void setOutputParams(Map<String, Object> outputParams) {
        this.outputParams = outputParams == null ? new LinkedHashMap<>() : outputParams;
    }

    public Map<String, Object> getMetaData() {
        return metaData;
    }

    public void setMetaData(Map<String, Object> metaData) {
        this.metaData = metaData == null ? new LinkedHashMap<>() : metaData;
    }

    /**
     * The child logs by the id they were created with.
     */
    public Map<String, FlowNodeLog> getChildLogs() {
        return childLogs;
    }

    public void setChildLogs(Map<String, FlowNodeLog> childLogs) {
        this.childLogs = childLogs == null ? new LinkedHashMap<>() : childLogs;
    }
}
