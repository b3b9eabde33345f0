// Part of the host stand-in: a plain IApprovalRecordItem that a scenario or test fills.
package kd.bos.workflow.component.approvalrecord;

import java.io.Serializable;

public class ApprovalRecordItem implements IApprovalRecordItem, Serializable {
    private static final long serialVersionUID = 1L;

    private String activityId;
    private String activityName;
    private String assignee;
    private String message;
    private String result;

    @Override
    public String getActivityId() {
        return activityId;
    }

    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }

    @Override
    public String getActivityName() {
        return activityName;
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    @Override
    public String getAssignee() {
        return assignee;
    }

    public void setAssignee(String assignee) {
        this.assignee = assignee;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }
}
