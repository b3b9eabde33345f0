// Stand-in for the host platform class kd.bos.schedule.server.JobDispatcherProxy.
package kd.bos.schedule.server;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.id.ID;
import kd.bos.schedule.api.PlanInfo;

/**
 * Creates and deletes plans in the scheduler's store.
 */
public class JobDispatcherProxy {
    private static final ErrorCode BAD_PLAN = new ErrorCode("bos.schedule.badPlan", "Cannot create plan %s: %s");

    /** Stores the plan (its job must exist) and answers its new id. */
    public String createPlan(PlanInfo plan) {
        ScheduleService s = ScheduleService.getInstance();
        if (plan.getJobId() == null || !s.jobs.containsKey(plan.getJobId())) {
            throw new KDException(BAD_PLAN, plan.getNumber(), "no job " + plan.getJobId());
        }
        if (plan.getCronExpression() == null || plan.getCronExpression().trim().isEmpty()) {
            throw new KDException(BAD_PLAN, plan.getNumber(), "no cron expression");
        }
        if (plan.getStartTime() != null && plan.getEndTime() != null && plan.getEndTime().before(plan.getStartTime())) {
            throw new KDException(BAD_PLAN, plan.getNumber(), "end time before start time");
        }
        String id = String.valueOf(ID.genLongId());
        plan.setId(id);
        s.plans.put(id, plan);
        return id;
    }

    /** Answers whether a plan was deleted. */
    public boolean deletePlan(String scheduleId) {
        return scheduleId != null && ScheduleService.getInstance().plans.remove(scheduleId) != null;
    }
}
