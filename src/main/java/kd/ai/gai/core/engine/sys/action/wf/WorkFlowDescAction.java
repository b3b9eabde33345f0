/*
 * Lists the workflow process models defined for one entity and returns them as JSON and as a
 * Markdown table. invokeAction fetches the models through WorkflowServiceHelper and takes the
 * column order and localized titles from getHeaders. It fills each cell by reflectively calling
 * the ProcessModel getter named "get" plus capitalize(key), and a cell whose call fails is written
 * as a space. When there are no models it returns an empty map rather than params.
 */
package kd.ai.gai.core.engine.sys.action.wf;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.engine.json.JsonUtil;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.api.model.ProcessModel;

/**
 * 获取流程描述信息
 */
public class WorkFlowDescAction implements IGPTAction {

    private static Log logger = LogFactory.getLog(WorkFlowDescAction.class);

    /**
     * 实体对象编号参数
     */
    private static final String PARAM_ENTITYNUMBER = "entityNumber";

    /**
     * 结果：流程描述信息
     * 流程描述信息JSON格式
     */
    private static final String RESULT_WORK_FLOW_DESC = "workFlowDesc";
    /**
     * 结果：流程描述信息MD
     * 展示的流程
     */
    private static final String RESULT_WORK_FLOW_DESC_MD = "workFlowDescMD";

    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> params) {

        // A null input gives an immutable empty map.
        if (params == null) {
            logger.warn("【WorkFlowDescAction】Input parameters are null");
            return Collections.emptyMap();
        }

        String entityNumber = params.get(PARAM_ENTITYNUMBER);
        List<ProcessModel> processModels = WorkflowServiceHelper.getProcessesByEntityNumber(entityNumber);
        if (processModels != null && !processModels.isEmpty()){
            LinkedHashMap<String, String> headers = getHeaders();
            StringBuilder markdownTable = new StringBuilder();
            // The header row uses the header values in insertion order.
            markdownTable.append("| ").append(String.join(" | ", headers.values())).append(" |\n");
            markdownTable.append("|");
            // One " - |" per column, so the separator has as many cells as the header.
            for (int i = 0; i < headers.size(); i++) {
                markdownTable.append(" - |");
            }
            markdownTable.append("\n");
            for (ProcessModel model : processModels) {
                markdownTable.append("| ");
                // Cells follow the same LinkedHashMap order as the header row, keeping the columns
                // aligned.
                for (String key :headers.keySet()){
                    try {
                        // Key "entityNumber" calls getEntityNumber(); a null return prints "null",
                        // while a missing getter or a thrown exception leads to a single space.
                        markdownTable.append(ProcessModel.class.getMethod("get"+capitalize(key)).invoke(model));
                    }catch (Exception e){
                        markdownTable.append(" ");
                    }
                    // Every cell ends with " | ", so each row starts with "| " and ends with a
                    // trailing " | ".
                    markdownTable.append(" | ");
                }
                markdownTable.append("\n");
            }

            params.put(RESULT_WORK_FLOW_DESC,JsonUtil.toJson(processModels));
            params.put(RESULT_WORK_FLOW_DESC_MD,markdownTable.toString());
            logger.info("【WorkFlowDescAction】response params :{}",JsonUtil.toJson(params));
            return params;
        }else {
            logger.warn("【WorkFlowDescAction】processModels is empty");
        }
        // Unlike the success path, the caller gets none of its input keys back here.
        return Collections.emptyMap();

    }


    /**
     * Each key must match a ProcessModel getter name once its first letter is uppercased; there
     * are thirteen columns, matching the initial capacity.
     */
    private LinkedHashMap<String,String> getHeaders(){
        LinkedHashMap<String,String> headers = new LinkedHashMap<>(13);
        headers.put("number", ResManager.loadKDString("流程编码", "WorkFlowDescAction_0", "ai-gai-core"));
        headers.put("name", ResManager.loadKDString("流程名称", "WorkFlowDescAction_1", "ai-gai-core"));
        headers.put("description", ResManager.loadKDString("流程描述", "WorkFlowDescAction_2", "ai-gai-core"));
        headers.put("entityNumber", ResManager.loadKDString("流程的实体编码", "WorkFlowDescAction_3", "ai-gai-core"));
        headers.put("type", ResManager.loadKDString("流程类型", "WorkFlowDescAction_4", "ai-gai-core"));
        headers.put("operation", ResManager.loadKDString("流程触发操作", "WorkFlowDescAction_5", "ai-gai-core"));
        headers.put("id", ResManager.loadKDString("流程模型ID", "WorkFlowDescAction_6", "ai-gai-core"));
        headers.put("cloudId", ResManager.loadKDString("流程所属的云ID", "WorkFlowDescAction_7", "ai-gai-core"));
        headers.put("appId", ResManager.loadKDString("流程所属的应用ID", "WorkFlowDescAction_8", "ai-gai-core"));
        headers.put("entityId", ResManager.loadKDString("流程的实体ID", "WorkFlowDescAction_9", "ai-gai-core"));
        headers.put("businessId", ResManager.loadKDString("流程标识", "WorkFlowDescAction_10", "ai-gai-core"));
        headers.put("orgId", ResManager.loadKDString("流程所属组织", "WorkFlowDescAction_11", "ai-gai-core"));
        headers.put("data", ResManager.loadKDString("流程数据(JSON格式)", "WorkFlowDescAction_12", "ai-gai-core"));
        return headers;
    }
    /**
     * Only the first character is uppercased: "cloudId" becomes "CloudId"; null and empty strings
     * come back unchanged.
     */
    private static String capitalize(String str) {
        if (str == null || str.isEmpty()) {
            return str;
        }
        return str.substring(0, 1).toUpperCase() + str.substring(1);
    }
}
