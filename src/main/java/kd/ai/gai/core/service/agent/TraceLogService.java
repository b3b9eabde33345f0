/*
 * Appends one step to its trace log record, reusing the trace found for the step's traceId or
 * building a new one from the step. It then saves the trace together with the new step in a single
 * write.
 */
package kd.ai.gai.core.service.agent;

import kd.ai.gai.core.trace.entity.StepLog;
import kd.ai.gai.core.trace.util.LogUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 智能体调用日志：把一个步骤记到它所属的追踪（gai_log，按 traceId 查找，没有时新建）下。
 */
public class TraceLogService {

    private static final Log log = LogFactory.getLog(TraceLogService.class);

    private TraceLogService() {
    }

    /**
     * 保存步骤日志；没有 traceId 时生成一个新的追踪。返回步骤主键。
     */
    public static long saveStepLog(StepLog stepLog) {
        // A null or 0 traceId gets a generated one, written back into stepLog so the caller can
        // add later steps to the same trace.
        if (stepLog.getTraceId() == null || stepLog.getTraceId() == 0L) {
            stepLog.setTraceId(LogUtil.genTraceId());
        }
        DynamicObject trace = LogUtil.getExistTraceEntity(stepLog.getTraceId());
        if (trace == null) {
            trace = LogUtil.createTraceEntity(stepLog);
        }
        long stepId = LogUtil.genStepId();
        LogUtil.createStepEntityByStep(trace, stepLog, stepId);
        SaveServiceHelper.save(new DynamicObject[]{trace});
        log.info("save agent step log, traceId:{}, stepId:{}", stepLog.getTraceId(), stepId);
        return stepId;
    }
}
