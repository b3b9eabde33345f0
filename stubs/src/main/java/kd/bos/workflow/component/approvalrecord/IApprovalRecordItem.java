// Stand-in for the host platform interface
// kd.bos.workflow.component.approvalrecord.IApprovalRecordItem: one approval step of a node.
package kd.bos.workflow.component.approvalrecord;

public interface IApprovalRecordItem {
    String getActivityId();

    String getActivityName();

    String getAssignee();

    /** The approver's comment. */
    String getMessage();

    /** The decision taken (e.g. approved, rejected). */
    String getResult();
}
