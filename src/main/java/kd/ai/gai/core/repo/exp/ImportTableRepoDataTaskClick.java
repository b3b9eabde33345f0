/*
 * Handles the click on an import task entry by looking up the task. When the task has ended, it
 * shows the outcome stored in the task's data; otherwise it opens the platform task progress form
 * over the page that started the task. The keys success, count, dealCount and error read here are
 * the ones ImportTableRepoDataTask puts into its result map.
 */
package kd.ai.gai.core.repo.exp;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.event.ClickEventArgs;

/**
 * 导入表格知识库数据 命令执行手工逻辑。
 */
public class ImportTableRepoDataTaskClick extends AbstractTaskClick {

    @Override
    public void click(ClickEventArgs e) {
        super.click(e);
        TaskInfo taskInfo = queryTask();
        IFormView parentView = getParentView();
        if (taskInfo.isTaskEnd()) {
            // 展示任务结果
        	showTaskResult(parentView, taskInfo);
        } else {
        	//展示任务进度
            showProgressForm(parentView);
        }
    }
    /**
     * 展示导入任务的执行结果。
     * @param parentView
     * @param taskInfo
     */
    private void showTaskResult(IFormView parentView, TaskInfo taskInfo) {
    	// If the starting page is closed, the message goes to the main view instead, and no form
    	// action is sent back.
    	boolean bNeedSendAction = true;
        if (parentView == null) {
            parentView = getMainView();
            bNeedSendAction =false;
        }
        
        Map<String, Object> data = SerializationUtils.fromJsonString(taskInfo.getData(), Map.class);
        // The task stores success as the string "true" or "false", so it is compared as a string.
        // Missing data counts as failure, and missing counts read as 0.
        boolean bSuccess = data.getOrDefault("success","false").equals("true");
        int dealCount = Integer.parseInt(data.getOrDefault("dealCount","0").toString());
        int count = Integer.parseInt(data.getOrDefault("count","0").toString());
        String error = data.getOrDefault("error","").toString();
        if(bSuccess) {        	
        	parentView.showMessage(String.format(ResManager.loadKDString("导入完成。共%1$s条记录，导入%2$s条记录。","ImportTableRepoDataTaskClick_0", "ai-gai-core"),count,dealCount));
        }else {
        	// The detail text adds the trace id and the failure reason recorded for the task.
        	parentView.showErrMessage(
                    ResManager.loadKDString("导入失败。%1$s", "ImportTableRepoDataTaskClick_1", "ai-gai-core",
                    		new Object[] {error+"\n" }),
                    ResManager.loadKDString("失败详细信息:%1$straceId:%2$s%1$s%3$s", "ImportTableRepoDataTaskClick_2", "ai-gai-core",
                    		new Object[] {"\n", taskInfo.getTraceId(), taskInfo.getFailureReason() }));
        	
        }
        if (bNeedSendAction) {
        	getMainView().sendFormAction(parentView);
        }
    }
    

    /**
     * 打开进度页面。
     * @param parentView
     */
    private void showProgressForm(IFormView parentView) {
        // Without the starting page there is no view to host the modal progress form.
        if (parentView == null) {
            getMainView().showMessage(ResManager
                    .loadKDString("启动任务的页面已经关闭，不能再打开进度界面", "ImportTableRepoDataTaskClick_3", "ai-gai-core"));
            return;
        }
        // 检查是否已存在运行进度界面
        if (!isExistProgressForm()) {
            // Built only when no progress form exists yet, so repeated clicks do not stack another
            // one.
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("sch_taskprogress");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // 设置进度界面标题
            if (StringUtils.isNotBlank(getJobFormInfo().getCaption())) {
                showParameter.setCaption(getJobFormInfo().getCaption());
            }
            // 设置应用编码
            showParameter.getCustomParams().put("ServiceAppId", getJobFormInfo().getJobInfo().getAppId());
            // 传递进度条参数
            String jobInfoStr = SerializationUtils.toJsonString(getJobFormInfo());
            showParameter.getCustomParams().put("sch_clientjobinfo", jobInfoStr);
            // Passes the serialized job info and the task id so the progress form can follow this
            // task.
            showParameter.getCustomParams().put("sch_taskid", getTaskId());
            // 设置进度条关闭回调函数
            showParameter.setCloseCallBack(getJobFormInfo().getCloseCallBack());
            parentView.showForm(showParameter);
            getMainView().sendFormAction(parentView);
            setProgressPageId(showParameter.getPageId());
        }
    }

}
