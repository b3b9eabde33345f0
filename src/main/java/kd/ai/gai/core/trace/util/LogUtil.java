/*
 * Builds trace records of the "gai_log" form in memory from BaseLog, StepLog and EventLog values.
 * A trace header holds step rows in its "entryentity" collection, and each step holds event rows
 * in its "subentryentity" collection. None of the methods here saves anything: callers get the
 * DynamicObject back, or have the one they passed changed, and must persist it themselves.
 * createStepEntityByStep also derives the header's input preview and total latency from the step
 * rows, so calling it for each step keeps the header current. The lookup methods load stored
 * traces by step ID or trace ID, and the gen methods all return values from ID.genLongId.
 */
package kd.ai.gai.core.trace.util;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.ai.gai.core.trace.constant.Constant;
import kd.ai.gai.core.trace.entity.BaseLog;
import kd.ai.gai.core.trace.entity.EventLog;
import kd.ai.gai.core.trace.entity.StepLog;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 日志工具类
 */
public class LogUtil {
    private static final Log logger = LogFactory.getLog(LogUtil.class);

    /**
     * 创建追踪表单实体对象
     */
    public static DynamicObject createTraceEntity(BaseLog baseLog) {
        // Returns a new, unsaved header whose step collection starts empty. Every field is read
        // from baseLog through its getters, so baseLog must not be null.
        logger.info("create trace entity params:{}", JSONObject.toJSONString(baseLog));
        DynamicObject trace = BusinessDataServiceHelper.newDynamicObject("gai_log");
        // 基础字段设置
        trace.set("chatsessionid", baseLog.getChatSessionId());
        trace.set("sessionid", baseLog.getSessionId());
        trace.set("traceid", baseLog.getTraceId());
        trace.set("userid", baseLog.getUserId());
        trace.set("cloudid", baseLog.getCloudId());
        trace.set("appid", baseLog.getAppId());
        // 设置编码名称为日期
        LocalDateTime now = LocalDateTime.now();
        // The pattern yields a 17-digit stamp down to milliseconds, and number and name share it,
        // so two traces created in the same millisecond get the same number and name.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS");
        String currentDateTime = now.format(formatter);
        trace.set("number", String.format("TRACE-%s", currentDateTime));
        trace.set("name", String.format("TRACE-%s", currentDateTime));
        // 设置单据状态为已审核
        trace.set("status", Constant.BillStatus.AUDIT.getStatus());
        // 设置数据状态为启用
        trace.set("enable", Constant.Enable.ENABLE.getEnable());
        // 设置创建人、创建时间、创建组织
        if (baseLog.getUserId() == null) {
            // A null userId falls back to the logged-in user. The else branch does the same for a
            // zero userId, so creator comes from baseLog only when it is non-zero.
            trace.set("creator", UserServiceHelper.getCurrentUserId());
        } else {
            // Unboxing happens only after the null check above.
            long uid = baseLog.getUserId();
            if(uid == 0L){
                trace.set("creator", UserServiceHelper.getCurrentUserId());
            }else{
                trace.set("creator", uid);
            }
        }

        trace.set("createtime", baseLog.getCreateTime() != null ? baseLog.getCreateTime() : new Date());
        // The org lookup takes baseLog's userId as given, not the creator chosen above, and the
        // one result fills the use, create and owning org fields alike.
        long useOrg = UserServiceHelper.getUserMainOrgId(baseLog.getUserId());
        trace.set("useorg", useOrg);
        trace.set("createorg", useOrg);
        trace.set("org", useOrg);
        // 自定义字段设置
        trace.set("monitortraceid", baseLog.getMonitorTraceId());
        trace.set("assistant", baseLog.getAssistantId());
        trace.set("agent", baseLog.getAgentId());
        trace.set("prompt", baseLog.getPromptId());
        trace.set("process", baseLog.getGptProcessId());
        // process and processbd_id both hold the GPT process ID, and agent and agentbd_id both
        // hold the agent ID.
        trace.set("processbd_id", baseLog.getGptProcessId());
        trace.set("agentbd_id", baseLog.getAgentId());
        // 返回追踪表单实体对象
        return trace;
    }

    /**
     * 创建追踪表单实体对象，并记录向量模型与生成模型
     */
    public static DynamicObject createTraceEntity(BaseLog baseLog, Map<String, String> models) {
        // Builds the same header as the one-argument overload, plus two model names read from
        // models. models must not be null, and a missing key leaves that field null.
        logger.info("create trace entity params:{}", JSONObject.toJSONString(baseLog));
        DynamicObject trace = BusinessDataServiceHelper.newDynamicObject("gai_log");
        // 基础字段设置
        trace.set("chatsessionid", baseLog.getChatSessionId());
        trace.set("sessionid", baseLog.getSessionId());
        trace.set("traceid", baseLog.getTraceId());
        trace.set("userid", baseLog.getUserId());
        trace.set("cloudid", baseLog.getCloudId());
        trace.set("appid", baseLog.getAppId());
        // 设置编码名称为日期
        LocalDateTime now = LocalDateTime.now();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS");
        String currentDateTime = now.format(formatter);
        trace.set("number", String.format("TRACE-%s", currentDateTime));
        trace.set("name", String.format("TRACE-%s", currentDateTime));
        // 设置单据状态为已审核
        trace.set("status", Constant.BillStatus.AUDIT.getStatus());
        // 设置数据状态为启用
        trace.set("enable", Constant.Enable.ENABLE.getEnable());
        // 设置创建人、创建时间、创建组织
        if (baseLog.getUserId() == null) {
            trace.set("creator", UserServiceHelper.getCurrentUserId());
        } else {
            long uid = baseLog.getUserId();
            if(uid == 0L){
                trace.set("creator", UserServiceHelper.getCurrentUserId());
            }else{
                trace.set("creator", uid);
            }
        }

        trace.set("createtime", baseLog.getCreateTime() != null ? baseLog.getCreateTime() : new Date());
        long useOrg = UserServiceHelper.getUserMainOrgId(baseLog.getUserId());
        trace.set("useorg", useOrg);
        trace.set("createorg", useOrg);
        trace.set("org", useOrg);
        // 自定义字段设置
        trace.set("monitortraceid", baseLog.getMonitorTraceId());
        trace.set("assistant", baseLog.getAssistantId());
        trace.set("agent", baseLog.getAgentId());
        trace.set("prompt", baseLog.getPromptId());
        trace.set("process", baseLog.getGptProcessId());
        String vectorModel = models.get("vectormodel");
        String generationModel = models.get("generationmodel");
        trace.set("vectormodel", vectorModel);
        trace.set("generationmodel", generationModel);
        trace.set("processbd_id", baseLog.getGptProcessId());
        trace.set("agentbd_id", baseLog.getAgentId());
        // 返回追踪表单实体对象
        return trace;
    }

    /**
     * 将步骤的内容，创建为追踪的步骤
     */
    public static void createStepEntityByStep(DynamicObject trace, StepLog stepLog, Long stepId) {
        // Appends one step row to trace. trace must already carry traceid, since that value is
        // copied into step_traceid. stepId comes from the caller, for example from genStepId.
        logger.info("create step entity params:{},stepId:{}", JSONObject.toJSONString(stepLog), stepId);
        // 子表集合
        DynamicObjectCollection collection = trace.getDynamicObjectCollection("entryentity");
        // 添加步骤子表记录
        DynamicObject step = collection.addNew();
        step.set("step_traceid", trace.getLong("traceid"));
        step.set("stepid", stepId);
        step.set("steptype", stepLog.getStepType());
        step.set("parentstepid", stepLog.getParentStepId());
        // stepinput, stepoutput and metadata hold localized display labels, while the real content
        // goes into the matching _tag fields.
        step.set("stepinput", ResManager.loadKDString("步骤输入","LogUtil_0", "ai-gai-core"));
        step.set("stepinput_tag", stepLog.getStepInput());
        step.set("stepoutput_tag", stepLog.getStepOutput());
        step.set("stepoutput", ResManager.loadKDString("步骤输出","LogUtil_1", "ai-gai-core"));
        step.set("gptprocessid", stepLog.getGptProcessId());
        step.set("gptprocessnodeid", stepLog.getGptProcessNodeId());
        step.set("modelname", stepLog.getModelName());
        step.set("tags", stepLog.getTags());
        step.set("metadata", ResManager.loadKDString("元数据","LogUtil_2", "ai-gai-core"));
        step.set("metadata_tag", stepLog.getMetadata());
        step.set("totaltoken", stepLog.getTotalToken());
        // A missing begin or finish time is stored as now. parseLatency still receives the raw
        // values, not these defaults.
        step.set("stepbegintime", stepLog.getStepBeginTime() == null ? new Date() : stepLog.getStepBeginTime());
        step.set("stepfinishtime", stepLog.getStepFinishTime() == null ? new Date() : stepLog.getStepFinishTime());
        // A latency already present and non-zero on stepLog is kept; otherwise it is computed from
        // the two times in milliseconds.
        step.set("latency", parseLatency(stepLog.getStepBeginTime(), stepLog.getStepFinishTime(), stepLog.getLatency()));
        step.set("step_createtime", stepLog.getCreateTime() == null ? new Date() : stepLog.getCreateTime());
        step.set("thought", "thought");
        step.set("thought_tag", stepLog.getThought());
        step.set("conversation", "conversation");
        step.set("conversation_tag", stepLog.getConversationRecords());
        // 异常标识
        step.set("errorcode", stepLog.getErrorCode());
        // 首token响应时间
        step.set("firsttokentime", stepLog.getFirstTokenTime());
        // 更新主表的追踪输入
        if (collection.size() == 1) {
            String userInput = SessionLogUtil.getUserInput(stepLog.getStepInput());
            if(StringUtils.isBlank(userInput)) {
                userInput = stepLog.getStepInput();
            }
            // 截取追踪输入
            if(userInput!=null && userInput.length() > 50){
                userInput = userInput.substring(0, 50);
            }
            trace.set("traceinput", userInput);
        }
        // 按步骤ID对步骤集合排序
        collection.sort((o1, o2) -> o1.getLong("stepid") > o2.getLong("stepid") ? 1 : -1);
        // 设置耗时 latency 毫秒转为秒
        long tracelatency = 0;
        // After sorting, index 0 is the row with the smallest stepid. The trace latency runs from
        // that row's begin time to the finish time of the row just added, truncated to whole
        // seconds: a 2,900 ms gap stores 2.
        Date beginDate = collection.get(0).getDate("stepbegintime");
        Date finishDate = step.getDate("stepfinishtime");
        if(beginDate != null && finishDate != null) {
            tracelatency = TimeUnit.MILLISECONDS.toSeconds(finishDate.getTime() - beginDate.getTime());
        }
        trace.set("tracelatency", tracelatency);
    }

    // 计算耗时（毫秒），已有非零耗时则直接返回
    private static BigDecimal parseLatency(Date stepBeginTime, Date stepFinishTime, BigDecimal latency) {
        // compareTo treats 0.00 as zero, so any zero-valued latency is recomputed rather than
        // kept.
        if(latency != null && BigDecimal.ZERO.compareTo(latency)!=0){
            return latency;
        }
        // Each missing end is replaced by the same now, so both missing gives 0, and a begin time
        // with no finish gives the milliseconds elapsed from begin until now.
        Date nowDate = new Date();
        if(stepBeginTime == null){
            stepBeginTime = nowDate;
        }
        if(stepFinishTime == null){
            stepFinishTime = nowDate;
        }
        long time = stepFinishTime.getTime() - stepBeginTime.getTime();
        return new BigDecimal(time);
    }

    /**
     * 根据事件内容创建对应的步骤
     */
    public static DynamicObject createStepEntityByEvent(DynamicObject trace, EventLog eventLog){
        // 子表集合
        DynamicObjectCollection collection = trace.getDynamicObjectCollection("entryentity");
        // 添加步骤子表记录
        DynamicObject step = collection.addNew();
        // Builds a step row from an event with no input, output, begin, finish or latency fields.
        // Unlike createStepEntityByStep, it neither re-sorts the rows nor updates traceinput or
        // tracelatency. The row is returned so createEventEntity can attach events to it.
        step.set("step_traceid", trace.getLong("traceid"));
        step.set("stepid", eventLog.getStepId());
        step.set("steptype", eventLog.getStepType());
        step.set("gptprocessid", eventLog.getGptProcessId());
        step.set("gptprocessnodeid", eventLog.getGptProcessNodeId());
        step.set("modelname", eventLog.getModelName());
        step.set("tags", eventLog.getTags());
        step.set("metadata", ResManager.loadKDString("元数据","LogUtil_2", "ai-gai-core"));
        step.set("metadata_tag", eventLog.getMetadata());
        step.set("totaltoken", eventLog.getTotalToken());
        step.set("step_createtime", new Date());
        return step;
    }

    /**
     * 根据事件内容，创建为追踪的事件
     */
    public static void createEventEntity(DynamicObject step, EventLog eventLog, Long eventId) {
        // 事件集合
        DynamicObjectCollection collection = step.getDynamicObjectCollection("subentryentity");
        // 添加事件子表记录
        DynamicObject event = collection.addNew();
        // event_stepid is copied from the parent row, so the step's stepid must be set before
        // events are added.
        event.set("event_stepid", step.getLong("stepid"));

        // As with steps, the _tag fields carry the event content and the plain fields carry
        // localized labels.
        event.set("event_eventinput_tag", eventLog.getEventInput());
        event.set("event_eventoutput_tag", eventLog.getEventOutput());

        event.set("event_eventinput", ResManager.loadKDString("事件输入","LogUtil_3", "ai-gai-core"));
        event.set("event_eventoutput", ResManager.loadKDString("事件输出","LogUtil_4", "ai-gai-core"));

        event.set("event_eventid", eventId);
        event.set("event_eventname", eventLog.getEventName());
        event.set("event_steptype", eventLog.getStepType());
        event.set("event_gptprocessid", eventLog.getGptProcessId());
        event.set("event_gptprocessnodeid", eventLog.getGptProcessNodeId());
        event.set("event_modelname", eventLog.getModelName());
        event.set("event_tags", eventLog.getTags());
        event.set("event_metadata_tag", eventLog.getMetadata());
        event.set("event_metadata", ResManager.loadKDString("元数据","LogUtil_2", "ai-gai-core"));

        event.set("event_totaltoken", eventLog.getTotalToken());
        // event_eventtime is stored as given and may be null, while event_createtime is always the
        // moment of this call.
        event.set("event_eventtime", eventLog.getEventTime());
        event.set("event_createtime", new Date());
    }

    /**
     * 根据日志内容创建步骤、事件
     */
    public static void createStepAndEventEntity(DynamicObject trace, EventLog eventLog, long eventId) {
        // 创建步骤
        DynamicObject step = createStepEntityByEvent(trace, eventLog);
        // 创建事件
        createEventEntity(step, eventLog, eventId);
    }

    /**
     * 是否存在指定ID的步骤
     *
     * @param stepId 步骤ID
     * @return 存在：返回对应的步骤实体与追踪实体；不存在：空，可以直接创建步骤
     */
    public static Map<String, DynamicObject> getExistStepEntity(long stepId) {
        // 查询步骤
        QFilter stepFilter = new QFilter(Constant.Trace.ENTRYENTITY_STEP_ID, "=", stepId);
        // Returns an empty map when no trace contains the step. Otherwise the map holds the keys
        // "step" and "trace".
        QFilter[] stepFilters = new QFilter[]{stepFilter};
        // 查询指定的字段
        String fields = StringUtils.join(Arrays.asList("id", Constant.Trace.ENTRYENTITY_STEP_ID), ",");
        // This first load reads only the id and step ID fields, which is enough to find the trace
        // holding the step. That trace is later reloaded in full by primary key.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("gai_log", fields, stepFilters);
        Boolean existStep = Boolean.FALSE;
        Object tracePkValue = null;
        if(dynamicObjects != null && dynamicObjects.length > 0){
            // 循环追踪对象
            for (DynamicObject traceEntity : dynamicObjects) {
                DynamicObjectCollection steps = traceEntity.getDynamicObjectCollection("entryentity");
                for (DynamicObject step : steps) {
                    long sid = step.getLong("stepid");
                    if(sid == stepId){
                        // 存在
                        existStep = Boolean.TRUE;
                        tracePkValue = traceEntity.getPkValue();
                        break;
                    }
                }
            }
        }
        if(!existStep){
            // 不存在步骤 直接返回空 可以直接创建
            return new HashMap<>();
        }
        // 存在，查询追踪数据与步骤数据
        DynamicObject trace = BusinessDataServiceHelper.loadSingle(tracePkValue, "gai_log");
        DynamicObjectCollection stepCollection = trace.getDynamicObjectCollection("entryentity");
        DynamicObject stepDynamicObj = null;
        // A second scan finds the same step row inside the fully loaded trace.
        for (DynamicObject step : stepCollection) {
            long sid = step.getLong("stepid");
            if(sid == stepId){
                // 存在
                stepDynamicObj = step;
                break;
            }
        }
        Map<String, DynamicObject> map = new HashMap<>();
        map.put("step", stepDynamicObj);
        map.put("trace", trace);
        return map;
    }

    /**
     * Matches on the traceid field rather than the primary key and loads the full trace.
     */
    public static DynamicObject getExistTraceEntity(long traceId) {
        // 查询追踪
        QFilter traceFilter = new QFilter("traceid", "=", traceId);
        return BusinessDataServiceHelper.loadSingle("gai_log", new QFilter[]{traceFilter});
    }

    /**
     * 生成新的会话ID
     */
    public static long genSessionId() {
        // All five gen methods have the same body, calling ID.genLongId, and differ only in name.
        return ID.genLongId();
    }

    /**
     * 生成新的追踪ID
     */
    public static long genTraceId() {
        return ID.genLongId();
    }

    /**
     * 生成新的步骤ID
     */
    public static long genStepId() {
        return ID.genLongId();
    }

    /**
     * 生成新的事件ID
     */
    public static long genEventId() {
        return ID.genLongId();
    }

    /**
     * 生成新的ID
     */
    public static long genId() {
        return ID.genLongId();
    }

}
