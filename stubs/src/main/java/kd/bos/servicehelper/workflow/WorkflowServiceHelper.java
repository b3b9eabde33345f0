// Stand-in for the host platform class kd.bos.servicehelper.workflow.WorkflowServiceHelper: workflow
// models and approval records answered from in-memory lists that a scenario or test fills. Each
// run of a bill's workflow is one list of node groups; without allRecords only the latest run is
// answered.
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.workflow.api.model.ProcessModel;
import kd.bos.workflow.component.approvalrecord.ApprovalRecordGroup;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;

public final class WorkflowServiceHelper {
    private static final List<ProcessModel> PROCESSES = new CopyOnWriteArrayList<>();
    private static final Map<String, List<List<IApprovalRecordGroup>>> RECORDS = new ConcurrentHashMap<>();

    private WorkflowServiceHelper() {
    }

    public static void addProcess(ProcessModel model) {
        PROCESSES.add(model);
    }

    /** Adds one workflow run (its node groups in order) for the bill with this business key. */
    public static void addApprovalRun(String entityNumber, String businessKey, List<ApprovalRecordGroup> groups) {
        RECORDS.computeIfAbsent(entityNumber + "|" + businessKey, k -> new CopyOnWriteArrayList<>())
                .add(new ArrayList<>(groups));
    }

    public static void clear() {
        PROCESSES.clear();
        RECORDS.clear();
    }

    public static List<ProcessModel> getProcessesByEntityNumber(String entityNumber) {
        List<ProcessModel> list = new ArrayList<>();
        for (ProcessModel m : PROCESSES) {
            if (entityNumber != null && entityNumber.equals(m.getEntityNumber())) {
                list.add(m);
            }
        }
        return list;
    }

    public static List<IApprovalRecordGroup> getApprovalRecords(String entityNumber, String businessKey, boolean allRecords) {
        List<List<IApprovalRecordGroup>> runs = RECORDS.get(entityNumber + "|" + businessKey);
        List<IApprovalRecordGroup> out = new ArrayList<>();
        if (runs == null || runs.isEmpty()) {
            return out;
        }
        if (allRecords) {
            runs.forEach(out::addAll);
        } else {
            out.addAll(runs.get(runs.size() - 1));
        }
        return out;
    }
}
