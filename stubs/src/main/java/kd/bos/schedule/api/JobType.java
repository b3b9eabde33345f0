// Stand-in for the host platform enum kd.bos.schedule.api.JobType.
package kd.bos.schedule.api;

/** The kind of a scheduled job. */
public enum JobType {
    BIZ
}
