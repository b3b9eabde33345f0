/*
 * Looks up the workflow approval records of one entity for each id in a JSON list, and turns each
 * record set into a Mermaid flowchart inside a Markdown code fence. invokeAction pairs the "ids"
 * and "billnos" JSON arrays by position and calls WorkflowServiceHelper once per id. It writes its
 * results back into the same params map it was given and returns that map, so inputs and outputs
 * share one map. toMD turns one id's list of groups into a single chain of edges, and escape
 * cleans any text that is placed inside node or edge labels.
 */
package kd.ai.gai.core.engine.sys.action.wf;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.ai.gai.core.engine.json.JsonUtil;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;

/**
 * 流程审批记录查询操作
 */
public class WorkFlowApprovalRecordsAction implements IGPTAction {

    private static Log logger = LogFactory.getLog(WorkFlowApprovalRecordsAction.class);

    /**
     * 业务实体编码参数名称
     */
    private static final String PARAM_ENTITY_NUMBER = "entityNumber";

    /**
     * 业务数据的主键参数名称
     */
    private static final String PARAM_BUSINESS_KEY = "ids";
    /**
     * JSON array of bill numbers, matched to "ids" by index; each one is used as the display label
     * and map key for its id.
     */
    private static final String PARAM_NUMBER_KEY = "billnos";
    /**
     * 是否查询所有记录参数名称
     */
    private static final String PARAM_ALL_RECORDS = "allRecords";

    /**
     * 结果：审批记录（分组格式）
     * 分组审核流程结果JSON格式
     */
    private static final String RESULT_WORK_FLOW_APPROVAL_RECORDS = "workFlowApprovalRecords";
    /**
     * Every chart joined in id order; ids with no records add nothing.
     */
    private static final String RESULT_WORK_FLOW_MARKDOWN_ALL = "workFlowApprovalRecordsMarkdownAll";
    /**
     * JSON object from bill number to its chart; a repeated bill number keeps only the last chart.
     */
    private static final String RESULT_WORK_FLOW_MARKDOWN_MAP = "workFlowApprovalRecordsMarkdownMap";
    /**
     * JSON array of the bill numbers whose lookup returned no records.
     */
    private static final String RESULT_WORK_FLOW_NOt_EXIT = "workFlowProcessNotExit";
    /**
     * JSON array of single-entry objects, bill number to id, one for each id that has records.
     */
    private static final String RESULT_WORK_FLOW_BILLNO_MAP = "workFlowProcessBillnoMap";

    private static final String node_submit = "submit";
    private static final String node_wait = "wait";
    private static final String node_reject = "reject";
    /**
     * Of these four names, only this one is read: it is compared with the last group's decision
     * type to decide whether an edge to the end node is drawn.
     */
    private static final String node_approve = "approve";

    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> params) {

        // No result keys are written; the caller gets an immutable empty map.
        if (params == null) {
            logger.warn("【WorkFlowApprovalRecordsAction】Input parameters are null");
            return Collections.emptyMap();
        }

        String entityNumber = params.get(PARAM_ENTITY_NUMBER);
        String businessKey = params.get(PARAM_BUSINESS_KEY);

        String billnos = params.get(PARAM_NUMBER_KEY);
        // A missing value or any text other than "true" (case ignored) gives false.
        boolean allRecords = Boolean.parseBoolean(params.get(PARAM_ALL_RECORDS));
        // Stays empty when "ids" is blank or parses to an empty list, so the records key is still
        // written as an empty JSON array.
        List<List<IApprovalRecordGroup>> workFlowResult = Collections.emptyList();
        if (StringUtils.isNotEmpty(businessKey)) {
            logger.info("【WorkFlowApprovalRecordsAction】Input allRecords:{},parameters:{}",allRecords,JsonUtil.toJson(params));
            TypeReference<List<String>> typeRef = new TypeReference<List<String>>() {};
            List<String> idList = JSON.parseObject(businessKey, typeRef);
            // numberList may be null or shorter than idList; the lookup below handles both cases.
            List<String> numberList = JSON.parseObject(billnos, typeRef);
            if (idList != null && !idList.isEmpty()) {

                // The four extra result keys are only written on this path, that is, when at least
                // one id was given.
                workFlowResult = new ArrayList<>(idList.size());
                Map<String, String> markdownMap = new HashMap<>(idList.size());
                StringBuilder markdownALL = new StringBuilder();
                List<String> notExitbillnos = new ArrayList<>(idList.size());
                List<Map<String, String>> billnoMaps = new ArrayList<>(idList.size());
                for (int i = 0; i < idList.size(); i++) {
                    String id = idList.get(i);
                    // Example: ids ["101","102"] with billnos ["A-1"] labels the first id "A-1"
                    // and the second "102".
                    String billno = (numberList != null && i < numberList.size()) ? numberList.get(i) : id;
                    List<IApprovalRecordGroup> approvalRecords = WorkflowServiceHelper.getApprovalRecords(entityNumber, id, allRecords);
                    // Null and empty results are both treated as having no process for that id.
                    if (approvalRecords != null && !approvalRecords.isEmpty()) {
                        String md = toMD(billno, approvalRecords);
                        workFlowResult.add(approvalRecords);
                        markdownALL.append(md);
                        markdownMap.put(billno, md);
                        HashMap<String, String> obj = new HashMap<>(1);
                        obj.put(billno, id);
                        billnoMaps.add(obj);
                    } else {
                        logger.warn("【WorkFlowApprovalRecordsAction】approvalRecords is null");
                        notExitbillnos.add(billno);
                    }
                }
                params.put(RESULT_WORK_FLOW_MARKDOWN_ALL, markdownALL.toString());
                params.put(RESULT_WORK_FLOW_MARKDOWN_MAP, JsonUtil.toJson(markdownMap));
                params.put(RESULT_WORK_FLOW_NOt_EXIT, JsonUtil.toJson(notExitbillnos));
                params.put(RESULT_WORK_FLOW_BILLNO_MAP, JsonUtil.toJson(billnoMaps));
            }
        }else {
            logger.info("【WorkFlowApprovalRecordsAction】ids is Empty");
        }
        // Written on every path that received a non-null params map.
        params.put(RESULT_WORK_FLOW_APPROVAL_RECORDS, JsonUtil.toJson(workFlowResult));

        logger.info("【WorkFlowApprovalRecordsAction】response params :{}", JsonUtil.toJson(params));
        return params;
    }


    /**
     * 生成审批流程图（Markdown中的mermaid格式）
     */
    private String toMD(String billno, List<IApprovalRecordGroup> approvalRecords) {

        StringBuilder markdown = new StringBuilder();
        markdown.append(ResManager.loadKDString("单据[%s]的流程图：", "WorkFlowApprovalRecordsAction_0", "ai-gai-core", billno)).append("\n");
        markdown.append("```mermaid\n");

        // LinkedHashSets keep insertion order and drop exact duplicates, so an identical node
        // declaration or edge that appears more than once is emitted only once.
        Set<String> mermaidLines = new LinkedHashSet<>(approvalRecords.size());
        Set<String> nodeInfos = new LinkedHashSet<>(approvalRecords.size());
        Set<String> nodeStatuss = new LinkedHashSet<>(approvalRecords.size());
        String startNodeId = "start";
        String endNodeId = "end";

        StringBuilder mermaidDefinition = new StringBuilder();
        mermaidDefinition.append("graph TD\n");
        // 定义样式（submit-已提交，wait-待审核，reject-驳回，approve-审核通过）
        mermaidDefinition.append("classDef submit fill:#d4edda,stroke:#4caf50,stroke-width:2px,color:#000,rx:10px,ry:10px\n");
        mermaidDefinition.append("classDef wait fill:#eeeeee,stroke:#9e9e9e,stroke-width:1px,color:#666,rx:10px,ry:10px\n");
        mermaidDefinition.append("classDef reject fill:#fffde7,stroke:#4caf50,stroke-width:2px,color:#000,rx:10px,ry:10px\n");
        mermaidDefinition.append("classDef done fill:#d4edda,stroke:#4caf50,stroke-width:2px,color:#000,rx:10px,ry:10px\n");
        // A status line uses the group's decision type directly as the class name, so only types
        // that match one of these classDef names get styled.
        mermaidDefinition.append("classDef approve fill:#d4edda,stroke:#4caf50,stroke-width:2px,color:#000,rx:10px,ry:10px\n\n\n");

        // The start and end nodes are always declared, but the end node is connected only when the
        // last group is approved.
        nodeInfos.add(String.format("%s[%s]\n", startNodeId,ResManager.loadKDString("开始","WorkFlowApprovalRecordsAction_2","ai-gai-core")));
        nodeInfos.add(String.format("%s[%s]\n", endNodeId,ResManager.loadKDString("结束","WorkFlowApprovalRecordsAction_3","ai-gai-core")));
        // previousNode carries over across groups, so all items form one chain in list order,
        // starting from start.
        String previousNode = startNodeId;
        for (int i=0;i<approvalRecords.size();i++){
            IApprovalRecordGroup group = approvalRecords.get(i);
            // The class statement for a group targets this group identifier, not the activity ids
            // used for the item nodes.
            String nodeId = group.getGroup();
            String nodeStatus = group.getGroupDecisionType();
            List<IApprovalRecordItem> children = group.getChildren();
            for (IApprovalRecordItem child :children){
                String currenNodeId = child.getActivityId();
                String assigeeHeader = ResManager.loadKDString("<br>审批人:","WorkFlowApprovalRecordsAction_4","ai-gai-core");
                String message = child.getMessage();
                String assigeeMsg = "";
                if (StringUtils.isNotEmpty(message)){
                    assigeeMsg = ResManager.loadKDString("<br>审批建议: %1$s","WorkFlowApprovalRecordsAction_5","ai-gai-core",escape(message));
                }
                // Node label: activity name, then the localized approver header and the assignee,
                // then the suggestion when one exists, all with text escaped.
                nodeInfos.add(String.format("%s[%s %s%s %s]",currenNodeId, escape(child.getActivityName()),assigeeHeader,escape(child.getAssignee()),assigeeMsg));
                String lineRemark = child.getResult();
                // The edge is labelled with the item's result; for example, result "agree" into
                // activity A1 gives "start --> |agree|A1".
                String mermaidLine = previousNode+" --> |"+escape(lineRemark)+"|"+currenNodeId+"\n";
                mermaidLines.add(mermaidLine);
                previousNode = currenNodeId;
            }
            nodeStatuss.add(String.format("class %s %s\n",nodeId,nodeStatus));

        }
        // Requires a non-empty list, which the caller ensures by checking for emptiness before
        // calling.
        IApprovalRecordGroup lastNode = approvalRecords.get(approvalRecords.size() - 1);
        boolean done = node_approve.equals(lastNode.getGroupDecisionType());
        if (done){
            // This edge is appended straight to the definition, so it comes before the node
            // declarations and the other edges.
            mermaidDefinition.append(previousNode).append(" --> ").append(endNodeId).append("\n");
            nodeStatuss.add(String.format("class %s %s\n",endNodeId,node_approve));
        }

        // The start and end entries already end in a newline, so each of them is followed by a
        // blank line.
        nodeInfos.forEach(nodeInfo ->{mermaidDefinition.append(nodeInfo).append("\n");});

        mermaidDefinition.append("\n");

        mermaidLines.forEach(mermaidLine ->{mermaidDefinition.append(mermaidLine).append("\n");});

        mermaidDefinition.append("\n");

        nodeStatuss.forEach(nodeStatusInfo ->{mermaidDefinition.append(nodeStatusInfo).append("\n");});

        markdown.append(mermaidDefinition);
        // Trailing blank lines keep charts apart when they are joined into the combined Markdown.
        markdown.append("```\n\n\n");
        return markdown.toString();

    }






    /**
     * Mermaid特殊字符转义处理（双引号、换行符、竖线）
     */
    private String escape(String text) {
        // Null and empty text both become "", so missing names or results leave the label empty.
        if (StringUtils.isEmpty(text)) {
            return "";
        }
        // Quotes are backslash-escaped, newlines become spaces and pipes become hyphens because a
        // pipe delimits edge labels; "a|b\nc" becomes "a-b c".
        return text.replace("\"", "\\\"")
                .replace("\n", " ")
                .replace("|", "-");
    }
}
