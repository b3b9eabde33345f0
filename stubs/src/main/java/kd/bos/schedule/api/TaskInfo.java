// Stand-in for the host platform class kd.bos.schedule.api.TaskInfo.
package kd.bos.schedule.api;

/**
 * One run of a job: whether it has ended, the data it reported (JSON), why it failed and its
 * trace id.
 */
public class TaskInfo {
    private String id;
    private String jobId;
    private boolean taskEnd;
    private String data;
    private String failureReason;
    private String traceId;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getJobId() { return jobId; }
    public void setJobId(String jobId) { this.jobId = jobId; }
    public boolean isTaskEnd() { return taskEnd; }
    public void setTaskEnd(boolean taskEnd) { this.taskEnd = taskEnd; }
    public String getData() { return data; }
    public void setData(String data) { this.data = data; }
    public String getFailureReason() { return failureReason; }
    public void setFailureReason(String failureReason) { this.failureReason = failureReason; }
    public String getTraceId() { return traceId; }
    public void setTraceId(String traceId) { this.traceId = traceId; }
}
