// Stand-in for the host platform interface kd.bos.schedule.api.TaskDao.
package kd.bos.schedule.api;

/** The recorded runs of jobs. */
public interface TaskDao {

    void deleteTaskByJobId(String jobId);
}
