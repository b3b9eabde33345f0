// Stand-in for the host platform interface kd.bos.schedule.api.JobDao.
package kd.bos.schedule.api;

/** The stored jobs, by id. */
public interface JobDao {

    boolean isExist(String jobId);

    /** Answers whether a job was deleted. */
    boolean delete(String jobId);

    /** Stores (or replaces) the job; answers whether it was stored. */
    boolean save(JobInfo job);
}
