// Stand-in for the host platform class kd.bos.schedule.form.event.ClickEventArgs.
package kd.bos.schedule.form.event;

import java.util.EventObject;

import kd.bos.form.IFormView;
import kd.bos.schedule.form.JobFormInfo;

/**
 * A click on a running job's message: which job and task, on which pages (the main view and the
 * page that started the job, null once that page is closed).
 */
public class ClickEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;

    private final transient JobFormInfo jobFormInfo;
    private final transient IFormView mainView;
    private final transient IFormView parentView;
    private final String taskId;

    public ClickEventArgs(Object source, JobFormInfo jobFormInfo, IFormView mainView, IFormView parentView, String taskId) {
        super(source);
        this.jobFormInfo = jobFormInfo;
        this.mainView = mainView;
        this.parentView = parentView;
        this.taskId = taskId;
    }

    public JobFormInfo getJobFormInfo() {
        return jobFormInfo;
    }

    public IFormView getMainView() {
        return mainView;
    }

    public IFormView getParentView() {
        return parentView;
    }

    public String getTaskId() {
        return taskId;
    }
}
