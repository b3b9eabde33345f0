// Stand-in for the host platform class kd.bos.schedule.form.AbstractTaskClick.
package kd.bos.schedule.form;

import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.schedule.server.ScheduleService;

/**
 * Handles a click on a running job's message. click() takes the job, task and pages from the
 * event; subclasses call super.click(e) first.
 */
public abstract class AbstractTaskClick {
    private JobFormInfo jobFormInfo;
    private IFormView mainView;
    private IFormView parentView;
    private String taskId;
    private String progressPageId;

    public void click(ClickEventArgs e) {
        this.jobFormInfo = e.getJobFormInfo();
        this.mainView = e.getMainView();
        this.parentView = e.getParentView();
        this.taskId = e.getTaskId();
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

    /** The recorded run of this task. */
    public TaskInfo queryTask() {
        TaskInfo task = ScheduleService.getInstance().getTask(taskId);
        if (task == null) {
            throw new IllegalStateException("no run recorded for task " + taskId);
        }
        return task;
    }

    /** Whether the progress form this click opened is still open. */
    public boolean isExistProgressForm() {
        return progressPageId != null && SessionManager.getCurrent().getView(progressPageId) != null;
    }

    public void setProgressPageId(String pageId) {
        this.progressPageId = pageId;
    }
}
