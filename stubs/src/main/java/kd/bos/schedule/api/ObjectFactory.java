// Stand-in for the host platform interface kd.bos.schedule.api.ObjectFactory.
package kd.bos.schedule.api;

/** Gives the scheduler's stores. */
public interface ObjectFactory {

    JobDao getJobDao();

    ScheduleDao getScheduleDao();

    TaskDao getTaskDao();
}
