// Stand-in for the host platform interface
// kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup: the approval records of one node.
package kd.bos.workflow.component.approvalrecord;

import java.util.List;

public interface IApprovalRecordGroup {
    /** The node id. */
    String getGroup();

    /** The node's state: submit, wait, reject, approve... */
    String getGroupDecisionType();

    List<IApprovalRecordItem> getChildren();
}
