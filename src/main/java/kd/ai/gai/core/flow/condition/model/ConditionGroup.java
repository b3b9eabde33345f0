/*
 * Represents a branch node of a condition tree, holding child rows and nested groups evaluated
 * under one logic, plus the branch label and groupId when it sits at the top level.
 */
package kd.ai.gai.core.flow.condition.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of condition rows and groups joined by one logic ("AND", otherwise OR). A top-level
 * group is one branch of a condition node, with its label and groupId.
 */
public class ConditionGroup extends ConditionNode {

    /**
     * The list starts empty, so it is non-null unless setChildren is given null.
     */
    private List<ConditionNode> children = new ArrayList<>();

    private String logic;

    private String label;

    /**
     * Identifies a top-level branch.
     */
    private String groupId;

    /**
     * The type set here is the discriminator ConditionNodeTypeAdapter reads back.
     */
    public ConditionGroup() {
        this.type = "GROUP";
    }

    public List<ConditionNode> getChildren() {
        return children;
    }

    /**
     * The list is stored as given, not copied, so later changes to it show in the group.
     */
    public void setChildren(List<ConditionNode> children) {
        this.children = children;
    }

    public String getLogic() {
        return logic;
    }

    public void setLogic(String logic) {
        this.logic = logic;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }
}
