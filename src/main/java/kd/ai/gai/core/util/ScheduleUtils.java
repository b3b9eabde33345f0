/*
 * Creates and removes scheduler entries in which one key serves as the job id, job number,
 * schedule id and plan number. createPlan first deletes any job and plan already stored under that
 * key. It then saves a new job filled by fillJobInfo and, only if the old plan is gone, creates a
 * plan filled by fillPlanInfo through JobDispatcherProxy. deletePlan performs just the removal
 * half. Both methods, whether or not anything existed, also pass asyncDeleteExtendPlan the cleanup
 * of a second plan whose number is derived from the key, and do not wait for it.
 */
package kd.ai.gai.core.util;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.trace.util.ThreadUtils;
import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobDao;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.ObjectFactory;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.schedule.api.ScheduleDao;
import kd.bos.schedule.api.TaskDao;
import kd.bos.schedule.server.JobDispatcherProxy;
import kd.bos.schedule.server.ScheduleService;
import kd.bos.service.KDDateUtils;

import org.apache.commons.lang3.StringUtils;

public class ScheduleUtils {

    protected static Log log = LogFactory.getLog(ScheduleUtils.class);

    private ScheduleUtils() {

    }


    /**
     * 删除调度计划
     *
     * @param jobId 调度计划id
     * @return 计划是否删除成功
     */
    public static Boolean deletePlan(String jobId) {
        JobDispatcherProxy proxy = new JobDispatcherProxy();
        // The job, schedule and task DAOs all come from the schedule service's object factory, so
        // each call works against the same scheduler storage.
        ObjectFactory of = ScheduleService.getInstance().getObjectFactory();
        JobDao jobDao = of.getJobDao();
        ScheduleDao scheduleDao = of.getScheduleDao();
        TaskDao taskDao = of.getTaskDao();

        // jobId同时作为计划编码使用
        boolean jobIsExist = jobDao.isExist(jobId);
        String planNumber = jobId;
        boolean planIsExist = scheduleDao.existedByNumber(planNumber);


        // Starts as true so that a key with no stored job counts as already deleted; here this
        // flag is only logged and never affects the return value.
        boolean jobIsDeleted = true;
        if (jobIsExist) {
            // 删除job
            jobIsDeleted = jobDao.delete(jobId);
            if (jobIsDeleted) {
                log.info("delete jobId : {} success.", jobId);
            } else {
                log.info("delete jobId : {} failed.", jobId);
            }
        }

        // Starts as true so that when no plan exists under the key the method still reports
        // success.
        boolean planIsDeleted = true;
        // 删除定时任务计划
        if (planIsExist) {
            // 删除关联的任务
            taskDao.deleteTaskByJobId(jobId);
            // The proxy deletes by internal schedule id, so the plan number is first resolved to
            // that id.
            String scheduleId = scheduleDao.getIdByNumber(planNumber);
            planIsDeleted = proxy.deletePlan(scheduleId);
        }

        // Runs even when no plan existed or its deletion failed; its outcome is not part of the
        // returned value.
        asyncDeleteExtendPlan(proxy, scheduleDao, planNumber, taskDao);

        if (planIsDeleted) {
            log.info("delete planNumber : {} success.", planNumber);
        } else {
            log.info("delete planNumber : {} failed.", planNumber);
        }
        // The result reflects only the plan deletion; a failed job deletion is logged but can
        // still yield true.
        return planIsDeleted;
    }

    /**
     * 删除扩展调度计划，这里异步删除
     *
     * @param proxy       调度代理
     * @param scheduleDao 调度dao
     * @param planNumber  计划编码
     * @param taskDao     任务dao
     */
    public static void asyncDeleteExtendPlan(JobDispatcherProxy proxy, ScheduleDao
            scheduleDao, String planNumber, TaskDao taskDao) {
        // The work is handed to ThreadUtils.execute, and this method returns without using any
        // result from it.
        ThreadUtils.execute(() -> {
            // Example: planNumber "job1" becomes "job1_SKDP_S", which does not start with "gai_"
            // (ignoring case), so it becomes "gai_job1_SKDP_S"; "GAI_x" gives "GAI_x_SKDP_S"
            // unchanged.
            String possiblePlanNumber = String.format("%s%s", planNumber, "_SKDP_S");
            if (!StringUtils.startsWithIgnoreCase(possiblePlanNumber, String.format("%s_", "gai"))) {
                possiblePlanNumber = String.format("%s_%s", "gai", possiblePlanNumber);
            }
            // Tasks are removed using the derived number as their job id before the plan itself is
            // looked up.
            taskDao.deleteTaskByJobId(possiblePlanNumber);
            String possibleSchedulerId = scheduleDao.getIdByNumber(possiblePlanNumber);
            // An empty or null id means no plan exists under the derived number, so nothing is
            // deleted.
            if (StringUtils.isNotEmpty(possibleSchedulerId)) {
                proxy.deletePlan(possibleSchedulerId);
            }
        });
    }

    /**
     * 填充调度计划
     *
     * @param planNumber 计划编码
     * @param planName   计划名称
     * @param planInfo   计划信息
     * @param startTime  开始时间
     * @param endTime    结束时间
     * @param cron       cron
     */
    public static void fillPlanInfo(String planNumber, String planName, PlanInfo planInfo, String startTime, String endTime, String cron) {

        // Cron表达式 e.g. 0 0/10 * * * ? 每隔10分钟执行一次
        planInfo.setCronExpression(cron);
        planInfo.setPeriod(1);
        // 启用状态
        planInfo.setEnable(true);
        //设置对应的任务Id
        planInfo.setJobId(planNumber);

        //开始执行时间
        Date startTimeD = KDDateUtils.parseDateTime(startTime);
        //结束执行时间
        Date endTimeD = KDDateUtils.parseDateTime(endTime);
        // 开始执行
        Calendar startCalendar = Calendar.getInstance();
        startCalendar.setTime(startTimeD);

        Calendar endCalendar = Calendar.getInstance();
        endCalendar.setTime(endTimeD);

        // Calendar.getInstance uses the default time zone; only the parsed instants are carried
        // into the plan.
        planInfo.setStartTime(startCalendar);
        planInfo.setEndTime(endCalendar);

        planInfo.setName(planName);
        // The number equals the job id set above, which ties this plan to the job that createPlan
        // saves under the same key.
        planInfo.setNumber(planNumber);
    }

    /**
     * 填充调度任务
     *
     * @param runByUserId 执行用户id
     * @param jobId       任务id
     * @param params      参数
     * @param taskName    任务名称
     * @param enable      是否启用
     * @param jobInfo     任务信息
     */
    public static void fillJobInfo(long runByUserId, String jobId, Map<String, Object> params, String taskName, boolean enable, JobInfo jobInfo) {

        // The app id "gai" matches the prefix that asyncDeleteExtendPlan adds to derived plan
        // numbers.
        jobInfo.setAppId("gai");
        jobInfo.setRunByUserId(runByUserId);
        jobInfo.setCaption(taskName);
        jobInfo.setEnable(enable);
        // Id, schedule id and number all receive jobId, so a lookup by any of them uses the one
        // shared key.
        jobInfo.setId(jobId);
        jobInfo.setJobType(JobType.BIZ);
        jobInfo.setName(taskName);
        jobInfo.setScheduleId(jobId);
        jobInfo.setNumber(jobId);
        // The scheduler runs this task class and hands it the params map; a failed run is retried
        // up to 3 times, as set below.
        jobInfo.setTaskClassname("kd.ai.gai.plugin.ergraph.job.ERGraphJobExecutionTask");
        jobInfo.setParams(params);
        jobInfo.setRetryTime(3);
    }

    /**
     * 创建调度计划
     *
     * @param planNumber 计划编码
     * @param planName   计划名称
     * @param startTime  开始时间
     * @param endTime    结束时间
     * @param cron       cron
     * @param paramsMap  参数
     */
    public static void createPlan(String planNumber, String planName, String startTime, String endTime, String cron, Map<String, Object> paramsMap) {
        // The account id placed into the job params is read from the current request context.
        RequestContext rc = RequestContext.get();
        JobDispatcherProxy proxy = new JobDispatcherProxy();
        ObjectFactory of = ScheduleService.getInstance().getObjectFactory();
        JobDao jobDao = of.getJobDao();
        ScheduleDao scheduleDao = of.getScheduleDao();
        TaskDao taskDao = of.getTaskDao();


        // 计划编码同时作为jobId使用
        String jobId = planNumber;
        boolean jobIsExist = jobDao.isExist(jobId);
        boolean planIsExist = scheduleDao.existedByNumber(planNumber);

        boolean jobSaveResult = false;

        // accountId goes in first, so an "accountId" entry in paramsMap overrides it; the capacity
        // of 3 is only an initial size.
        Map<String, Object> params = new HashMap<>(3);
        params.put("accountId", rc.getAccountId());
        if (paramsMap != null && !paramsMap.isEmpty()) {
            params.putAll(paramsMap);
        }

        // Starts as true so a new key is saved without any deletion; if deleting an existing job
        // fails, no new job is saved, but the plan steps below still run.
        boolean jobIsDeleted = true;

        JobInfo jobInfo = new JobInfo();
        if (jobIsExist) {
            // 删除job
            jobIsDeleted = jobDao.delete(jobId);
        }
        if (jobIsDeleted) {
            // Jobs created here always run as user id 1 and start enabled.
            long runByUserId = 1L;
            String taskName = planName;
            boolean enable = true;

            fillJobInfo(runByUserId, jobId, params, taskName, enable, jobInfo);

            // The save result is only logged; plan creation below does not depend on it.
            jobSaveResult = jobDao.save(jobInfo);
            log.info("save jobId : {} with result: {}", jobInfo.getId(), jobSaveResult);
        } else {
            log.info("delete jobId : {} failed.", jobId);
        }


        boolean planIsDeleted = true;
        PlanInfo planInfo = new PlanInfo();

        // 删除定时任务计划
        if (planIsExist) {
            // 删除关联的任务
            taskDao.deleteTaskByJobId(jobId);
            String scheduleId = scheduleDao.getIdByNumber(planNumber);
            planIsDeleted = proxy.deletePlan(scheduleId);
        }

        // The derived-plan cleanup starts before the new plan is created and is not awaited.
        asyncDeleteExtendPlan(proxy, scheduleDao, planNumber, taskDao);

        // A new plan is created only if any old plan under this number was removed; otherwise the
        // failure is only logged and the caller gets no signal.
        if (planIsDeleted) {
            fillPlanInfo(planNumber, planName, planInfo, startTime, endTime, cron);
            String planId = proxy.createPlan(planInfo);
            log.info("save planNumber : {} with planId: {}", planNumber, planId);
        } else {
            log.info("delete planNumber : {} failed.", planNumber);
        }
    }
}
