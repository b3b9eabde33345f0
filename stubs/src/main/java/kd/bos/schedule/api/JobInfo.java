// Stand-in for the host platform class kd.bos.schedule.api.JobInfo.
package kd.bos.schedule.api;

import java.util.Map;

/**
 * A schedulable job: which task class runs, for which app and user, with which parameters.
 */
public class JobInfo {
    private String id;
    private String appId;
    private String caption;
    private boolean enable;
    private JobType jobType;
    private String name;
    private String number;
    private Map<String, Object> params;
    private int retryTime;
    private long runByUserId;
    private String scheduleId;
    private String taskClassname;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }
    public String getCaption() { return caption; }
    public void setCaption(String caption) { this.caption = caption; }
    public boolean isEnable() { return enable; }
    public void setEnable(boolean enable) { this.enable = enable; }
    public JobType getJobType() { return jobType; }
    public void setJobType(JobType jobType) { this.jobType = jobType; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public Map<String, Object> getParams() { return params; }
    public void setParams(Map<String, Object> params) { this.params = params; }
    public int getRetryTime() { return retryTime; }
    public void setRetryTime(int retryTime) { this.retryTime = retryTime; }
    public long getRunByUserId() { return runByUserId; }
    public void setRunByUserId(long runByUserId) { this.runByUserId = runByUserId; }
    public String getScheduleId() { return scheduleId; }
    public void setScheduleId(String scheduleId) { this.scheduleId = scheduleId; }
    public String getTaskClassname() { return taskClassname; }
    public void setTaskClassname(String taskClassname) { this.taskClassname = taskClassname; }
}
