// Stand-in for the host platform's job form info (AbstractTaskClick.getJobFormInfo()).
package kd.bos.schedule.form;

import java.io.Serializable;

import kd.bos.form.CloseCallBack;
import kd.bos.schedule.api.JobInfo;

/**
 * A job started from a page: the job, the caption of its progress form and who is told when that
 * form closes.
 */
public class JobFormInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private final JobInfo jobInfo;
    private final String caption;
    private final CloseCallBack closeCallBack;

    public JobFormInfo(JobInfo jobInfo, String caption, CloseCallBack closeCallBack) {
        this.jobInfo = jobInfo;
        this.caption = caption;
        this.closeCallBack = closeCallBack;
    }

    public JobInfo getJobInfo() {
        return jobInfo;
    }

    public String getCaption() {
        return caption;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }
}
