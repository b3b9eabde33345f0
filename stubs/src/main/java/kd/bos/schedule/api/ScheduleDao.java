// Stand-in for the host platform interface kd.bos.schedule.api.ScheduleDao.
package kd.bos.schedule.api;

/** The stored plans, by number. */
public interface ScheduleDao {

    boolean existedByNumber(String number);

    /** The id of the plan with this number; "" when there is none. */
    String getIdByNumber(String number);
}
