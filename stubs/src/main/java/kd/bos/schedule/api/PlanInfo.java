// Stand-in for the host platform class kd.bos.schedule.api.PlanInfo.
package kd.bos.schedule.api;

import java.util.Calendar;

/**
 * When a job runs: a cron expression between a start and an end time.
 */
public class PlanInfo {
    private String id;
    private String cronExpression;
    private boolean enable;
    private Calendar endTime;
    private String jobId;
    private String name;
    private String number;
    private int period;
    private Calendar startTime;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getCronExpression() { return cronExpression; }
    public void setCronExpression(String cronExpression) { this.cronExpression = cronExpression; }
    public boolean isEnable() { return enable; }
    public void setEnable(boolean enable) { this.enable = enable; }
    public Calendar getEndTime() { return endTime; }
    public void setEndTime(Calendar endTime) { this.endTime = endTime; }
    public String getJobId() { return jobId; }
    public void setJobId(String jobId) { this.jobId = jobId; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public int getPeriod() { return period; }
    public void setPeriod(int period) { this.period = period; }
    public Calendar getStartTime() { return startTime; }
    public void setStartTime(Calendar startTime) { this.startTime = startTime; }
}
