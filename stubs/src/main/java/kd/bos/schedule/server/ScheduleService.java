// Stand-in for the host platform class kd.bos.schedule.server.ScheduleService.
package kd.bos.schedule.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.schedule.api.JobDao;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.ObjectFactory;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.schedule.api.ScheduleDao;
import kd.bos.schedule.api.TaskDao;
import kd.bos.schedule.api.TaskInfo;

/**
 * The scheduler's stores (jobs, plans, task runs), kept in this process. Plans are kept, not
 * fired by the clock: whoever plays the scheduler runs the tasks and records their runs here.
 */
public final class ScheduleService {
    private static final ScheduleService INSTANCE = new ScheduleService();

    final Map<String, JobInfo> jobs = new ConcurrentHashMap<>();
    final Map<String, PlanInfo> plans = new ConcurrentHashMap<>();
    private final Map<String, TaskInfo> tasks = new ConcurrentHashMap<>();

    private final ObjectFactory objectFactory = new ObjectFactory() {
        private final JobDao jobDao = new JobDao() {
            @Override
            public boolean isExist(String jobId) {
                return jobId != null && jobs.containsKey(jobId);
            }

            @Override
            public boolean delete(String jobId) {
                return jobId != null && jobs.remove(jobId) != null;
            }

            @Override
            public boolean save(JobInfo job) {
                if (job == null || job.getId() == null || job.getTaskClassname() == null) {
                    return false;
                }
                jobs.put(job.getId(), job);
                return true;
            }
        };

        private final ScheduleDao scheduleDao = new ScheduleDao() {
            @Override
            public boolean existedByNumber(String number) {
                return !getIdByNumber(number).isEmpty();
            }

            @Override
            public String getIdByNumber(String number) {
                for (PlanInfo p : plans.values()) {
                    if (p.getNumber() != null && p.getNumber().equals(number)) {
                        return p.getId();
                    }
                }
                return "";
            }
        };

        private final TaskDao taskDao = jobId -> tasks.values().removeIf(t -> jobId != null && jobId.equals(t.getJobId()));

        @Override
        public JobDao getJobDao() {
            return jobDao;
        }

        @Override
        public ScheduleDao getScheduleDao() {
            return scheduleDao;
        }

        @Override
        public TaskDao getTaskDao() {
            return taskDao;
        }
    };

    private ScheduleService() {
    }

    public static ScheduleService getInstance() {
        return INSTANCE;
    }

    public ObjectFactory getObjectFactory() {
        return objectFactory;
    }

    /** Records (or updates) a run of a job. */
    public void saveTask(TaskInfo task) {
        tasks.put(task.getId(), task);
    }

    /** The run with this id; null when unknown. */
    public TaskInfo getTask(String taskId) {
        return taskId == null ? null : tasks.get(taskId);
    }
}
