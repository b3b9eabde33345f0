/*
 * Persists agent runs and the step entries beneath them, converting platform DynamicObject rows
 * into Run and RunStep DTOs. createRun starts a run in progress. saveRun and saveRunStep each
 * reload the run with loadRun, change it and save the whole run object, so a step can only be
 * stored once its run exists. saveRun also pushes the run status onto the user chat message
 * through syncUserMessageStatus. The batch getters load many runs in one query, key the results by
 * run or step id, and skip null and non-positive ids.
 */
package kd.ai.gai.core.service.agent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ai.gai.core.domain.dto.agent.Run;
import kd.ai.gai.core.domain.dto.agent.RunStep;
import kd.ai.gai.core.enuz.ChatMessageTypeEnum;
import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.ai.gai.core.enuz.agent.RunStepStatusEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 智能体运行记录（gai_run）与其执行步骤（分录 run_step_entry，表 t_gai_run_step_entry）。
 * <p>
 * 一次运行由一条用户消息触发（MessageService.insertMessage 插入用户消息时创建运行，状态为执行中），
 * 运行的主键即消息中的 runId，步骤分录的主键即 runStepId。运行状态同时写回触发它的用户消息的 msgstatus，
 * 因此查询用户消息的状态即可知道这一轮问答是否完成。
 */
public class RunService {

    private static final Log log = LogFactory.getLog(RunService.class);

    /**
     * Fields fetched by every load in this class. toRun and toRunStep read their values from these
     * fields, and the run_step_entry.* items bring the step rows along with the run.
     */
    static final String RUN_FIELDS = "id,chatsessionid,messageid,runstatus,metadata_tag,createtime,"
            + "run_step_entry.id,run_step_entry.steptype,run_step_entry.agentskilltype,"
            + "run_step_entry.stepdetails_tag,run_step_entry.stepstatus,run_step_entry.stepcreatetime";

    /**
     * Entry key of the steps, used both to read the step collection and to prefix entry fields in
     * filters.
     */
    static final String STEP_ENTRY = "run_step_entry";

    private RunService() {
    }

    /**
     * 新建一次运行（执行中）。
     */
    static Run createRun(long runId, String chatSessionId, Long messageId) {
        DynamicObject runDo = BusinessDataServiceHelper.newDynamicObject(GaiFormIdEnum.GAI_RUN.getId());
        runDo.set("id", runId);
        runDo.set("chatsessionid", chatSessionId);
        // A null messageId is stored as 0. When saveRun later syncs the status, that 0 makes
        // syncUserMessageStatus find the user message by runid instead of by id.
        runDo.set("messageid", messageId == null ? 0L : messageId);
        runDo.set("runstatus", RunStepStatusEnum.IN_PROGRESS.getId());
        runDo.set("createtime", KDDateUtils.now());
        // Unlike saveRun, creation does not touch the message status.
        SaveServiceHelper.save(new DynamicObject[]{runDo});
        return toRun(runDo);
    }

    /**
     * 按主键取运行；runId 为空或不存在时返回 null。
     */
    public static Run getRunById(Long runId) {
        DynamicObject runDo = loadRun(runId);
        return runDo == null ? null : toRun(runDo);
    }

    /**
     * 保存运行的状态与元数据（运行不存在时新建），并把状态写回触发它的用户消息。
     */
    public static Run saveRun(Run run) {
        // Without a run id nothing is stored, and the same object comes back, not a reloaded one.
        if (run == null || run.getRunId() == null) {
            return run;
        }
        // createtime is set only when the run is new, so later saves keep the original creation
        // time.
        DynamicObject runDo = loadRun(run.getRunId());
        if (runDo == null) {
            runDo = BusinessDataServiceHelper.newDynamicObject(GaiFormIdEnum.GAI_RUN.getId());
            runDo.set("id", run.getRunId());
            runDo.set("createtime", KDDateUtils.now());
        }
        // Session and message id are copied only when given, so a partial Run keeps the stored
        // values. Status and metadata below are always overwritten, null included.
        if (run.getChatSessionId() != null) {
            runDo.set("chatsessionid", run.getChatSessionId());
        }
        if (run.getMessageId() != null) {
            runDo.set("messageid", run.getMessageId());
        }
        runDo.set("runstatus", run.getRunStatus());
        runDo.set("metadata_tag", run.getMetadataTag());
        SaveServiceHelper.save(new DynamicObject[]{runDo});
        // The message id is read back from the stored run, so a Run without messageId still
        // reaches the message recorded at creation.
        syncUserMessageStatus(runDo.getLong("messageid"), run.getRunId(), run.getRunStatus());
        return toRun(runDo);
    }

    /**
     * 在运行下新增或更新一个执行步骤（按 runStepId 匹配），返回保存后的步骤。运行不存在时返回 null。
     */
    public static RunStep saveRunStep(RunStep runStep) {
        if (runStep == null || runStep.getRunId() == null) {
            return null;
        }
        DynamicObject runDo = loadRun(runStep.getRunId());
        if (runDo == null) {
            log.info("run {} not found, step not saved", runStep.getRunId());
            return null;
        }
        DynamicObjectCollection steps = runDo.getDynamicObjectCollection(STEP_ENTRY);
        DynamicObject stepDo = null;
        // Steps are matched by comparing runStepId with each entry key. With no match, or with no
        // runStepId, a new entry is appended.
        if (runStep.getRunStepId() != null) {
            for (DynamicObject existing : steps) {
                if (runStep.getRunStepId().equals(existing.getPkValue())) {
                    stepDo = existing;
                    break;
                }
            }
        }
        if (stepDo == null) {
            stepDo = steps.addNew();
            // A missing step id is generated here and written back into the caller's RunStep, so
            // the caller can reference the new step afterwards. stepcreatetime is set only for a
            // new entry.
            if (runStep.getRunStepId() == null) {
                runStep.setRunStepId(ID.genLongId());
            }
            stepDo.set("id", runStep.getRunStepId());
            stepDo.set("stepcreatetime", KDDateUtils.now());
        }
        // Type, skill type, details and status are overwritten on every save, null values
        // included.
        stepDo.set("steptype", runStep.getType());
        stepDo.set("agentskilltype", runStep.getAgentSkillType());
        stepDo.set("stepdetails_tag", runStep.getStepDetailsTag());
        stepDo.set("stepstatus", runStep.getStepStatus());
        SaveServiceHelper.save(new DynamicObject[]{runDo});
        return toRunStep(runDo, stepDo);
    }

    /**
     * 批量取运行，键为运行主键；空集合返回空映射。
     */
    public static Map<Long, Run> getIdRunMap(Set<Long> runIds) {
        Map<Long, Run> map = new HashMap<>(16);
        // Nulls, non-positive values and duplicates are dropped first, so input holding only such
        // ids returns an empty map without a query.
        List<Long> ids = validIds(runIds);
        if (ids.isEmpty()) {
            return map;
        }
        DynamicObject[] runDos = BusinessDataServiceHelper.load(GaiFormIdEnum.GAI_RUN.getId(), RUN_FIELDS,
                new QFilter("id", "in", ids).toArray());
        if (runDos != null) {
            for (DynamicObject runDo : runDos) {
                Run run = toRun(runDo);
                map.put(run.getRunId(), run);
            }
        }
        return map;
    }

    /**
     * 批量取执行步骤，键为步骤主键；空集合返回空映射。
     */
    public static Map<Long, RunStep> getIdRunStepMap(Set<Long> runStepIds) {
        Map<Long, RunStep> map = new HashMap<>(16);
        List<Long> ids = validIds(runStepIds);
        if (ids.isEmpty()) {
            return map;
        }
        DynamicObject[] runDos = BusinessDataServiceHelper.load(GaiFormIdEnum.GAI_RUN.getId(), RUN_FIELDS,
                new QFilter(STEP_ENTRY + ".id", "in", ids).toArray());
        if (runDos != null) {
            for (DynamicObject runDo : runDos) {
                for (DynamicObject stepDo : runDo.getDynamicObjectCollection(STEP_ENTRY)) {
                    Long stepId = toLong(stepDo.getPkValue());
                    // Each entry is checked against the requested ids again, so other steps of the
                    // same run stay out of the map.
                    if (stepId != null && ids.contains(stepId)) {
                        map.put(stepId, toRunStep(runDo, stepDo));
                    }
                }
            }
        }
        return map;
    }

    private static DynamicObject loadRun(Long runId) {
        // Null or non-positive ids return null without a query, so callers treat them like a run
        // that does not exist.
        if (runId == null || runId <= 0L) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(GaiFormIdEnum.GAI_RUN.getId(), RUN_FIELDS,
                new QFilter("id", "=", runId).toArray());
    }

    /**
     * 用户消息的 msgstatus 与运行状态保持一致。
     */
    private static void syncUserMessageStatus(long messageId, Long runId, String runStatus) {
        // A null or empty status is not propagated, so saving a run without a status leaves the
        // message untouched.
        if (StringUtils.isEmpty(runStatus)) {
            return;
        }
        // A positive message id selects that message directly. Otherwise the user message carrying
        // this runid is searched; for example, messageid 0 with runId 42 selects user messages
        // with runid 42.
        QFilter filter = messageId > 0L ? new QFilter("id", "=", messageId)
                : new QFilter("runid", "=", runId).and("type", "=", ChatMessageTypeEnum.USER.getId());
        DynamicObject[] messages = BusinessDataServiceHelper.load(GaiFormIdEnum.GAI_CHAT_MESSAGE.getId(), "id,type,msgstatus",
                filter.toArray());
        if (messages == null || messages.length == 0) {
            return;
        }
        List<DynamicObject> changed = new ArrayList<>(messages.length);
        for (DynamicObject message : messages) {
            // The type is checked again because the id filter does not restrict it. Only user
            // messages whose status actually differs are collected, so an unchanged status causes
            // no write.
            if (message.getLong("type") == ChatMessageTypeEnum.USER.getId()
                    && !runStatus.equals(message.getString("msgstatus"))) {
                message.set("msgstatus", runStatus);
                changed.add(message);
            }
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.update(changed.toArray(new DynamicObject[0]));
        }
    }

    private static Run toRun(DynamicObject runDo) {
        Run run = new Run();
        // The key goes through toLong because getPkValue returns Object.
        run.setRunId(toLong(runDo.getPkValue()));
        run.setChatSessionId(runDo.getString("chatsessionid"));
        run.setMessageId(runDo.getLong("messageid"));
        run.setRunStatus(runDo.getString("runstatus"));
        run.setMetadataTag(runDo.getString("metadata_tag"));
        return run;
    }

    private static RunStep toRunStep(DynamicObject runDo, DynamicObject stepDo) {
        RunStep runStep = new RunStep();
        // The run id comes from the parent run object; the step entry fields in RUN_FIELDS do not
        // include it.
        runStep.setRunId(toLong(runDo.getPkValue()));
        runStep.setRunStepId(toLong(stepDo.getPkValue()));
        runStep.setType(stepDo.getString("steptype"));
        runStep.setAgentSkillType(stepDo.getString("agentskilltype"));
        runStep.setStepDetailsTag(stepDo.getString("stepdetails_tag"));
        runStep.setStepStatus(stepDo.getString("stepstatus"));
        return runStep;
    }

    private static List<Long> validIds(Collection<Long> ids) {
        if (ids == null) {
            return new ArrayList<>(0);
        }
        // Example: [null, 0, -3, 7, 7] becomes [7].
        return ids.stream().filter(id -> id != null && id > 0L).distinct().collect(Collectors.toList());
    }

    private static Long toLong(Object value) {
        if (value == null) {
            return null;
        }
        // Numbers are narrowed with longValue. Other values are parsed from their text, so a key
        // "15" gives 15, and non-numeric text throws NumberFormatException.
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return Long.parseLong(String.valueOf(value));
    }
}
