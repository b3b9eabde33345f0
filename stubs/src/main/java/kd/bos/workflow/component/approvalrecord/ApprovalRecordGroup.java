// Part of the host stand-in: a plain IApprovalRecordGroup that a scenario or test fills.
package kd.bos.workflow.component.approvalrecord;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ApprovalRecordGroup implements IApprovalRecordGroup, Serializable {
    private static final long serialVersionUID = 1L;

    private String group;
    private String groupDecisionType;
    private List<IApprovalRecordItem> children = new ArrayList<>();

    @Override
    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    @Override
    public String getGroupDecisionType() {
        return groupDecisionType;
    }

    public void setGroupDecisionType(String groupDecisionType) {
        this.groupDecisionType = groupDecisionType;
    }

    @Override
    public List<IApprovalRecordItem> getChildren() {
        return children;
    }

    public void setChildren(List<ApprovalRecordItem> children) {
        this.children = children == null ? new ArrayList<>() : new ArrayList<>(children);
    }
}
