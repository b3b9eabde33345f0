/*
 * Turns flat condition-row JSON into a tree of groups and rows for evaluation. parse walks the
 * rows once with a stack of open groups. Each '(' in leftBracket opens a nested group, the row
 * joins the innermost open group, and each ')' in rightBracket closes one. Each row's logic is
 * stored as its link to the next sibling, and rebalanceGroup then rewrites every level so that AND
 * binds tighter than OR.
 */
package kd.ai.gai.core.flow.condition;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import kd.ai.gai.core.flow.condition.Enum.Operator;
import kd.ai.gai.core.flow.condition.model.ConditionGroup;
import kd.ai.gai.core.flow.condition.model.ConditionNode;
import kd.ai.gai.core.flow.condition.model.ConditionRow;
import kd.bos.dataentity.utils.StringUtils;

public class ConditionParser {


    /**
     * 将leftBracket，rightBracket，logic的字符串匹配到conditions
     */
    public static ConditionGroup parseGroup(String conditionJson) {
        if (StringUtils.isBlank(conditionJson)) {
            // Blank input yields null here, unlike parseArray, which yields an empty list.
            return null;
        }
        JSONObject conditionGroup = JSONObject.parseObject(conditionJson);
        JSONArray conditions = conditionGroup.getJSONArray("conditions");

        ConditionGroup result = parse(conditions);
        result.setLabel(conditionGroup.getString("label"));
        result.setGroupId(conditionGroup.getString("groupId"));
        return result;
    }

    public static List<ConditionNode> parseArray(String jsonStr) {
        if (StringUtils.isBlank(jsonStr)) {
            return new ArrayList<>(0);
        }
        JSONArray conditionArray = JSONArray.parseArray(jsonStr);
        if (null == conditionArray || conditionArray.isEmpty()) {
            return new ArrayList<>(0);
        }

        List<ConditionNode> conditionList = new ArrayList<>(conditionArray.size());
        for (int i = 0; i < conditionArray.size(); i++) {
            // Each array element is one group object with its own conditions array, label and
            // groupId.
            JSONObject conditionGroupJson = conditionArray.getJSONObject(i);
            ConditionGroup conditionGroup = parse(conditionGroupJson.getJSONArray("conditions"));
            conditionGroup.setLabel(conditionGroupJson.getString("label"));
            conditionGroup.setGroupId(conditionGroupJson.getString("groupId"));
            conditionList.add(conditionGroup);
        }

        return conditionList;
    }

    public static ConditionGroup parse(JSONArray rows) {
        if (rows == null || rows.isEmpty()) {
            // The returned group gets no child list here; the executor treats missing children as
            // satisfied.
            return new ConditionGroup();
        }
        ConditionGroup rootGroup = new ConditionGroup();
        rootGroup.setChildren(new ArrayList<>());
        // Stack of open groups; the root stays at the bottom, so every row has a parent to join.
        Stack<ConditionGroup> stack = new Stack<>();
        stack.push(rootGroup);
        for (int i = 0; i < rows.size(); i++) {
            JSONObject rowJson = rows.getJSONObject(i);
            String leftBracket = rowJson.getString("leftBracket");
            String rightBracket = rowJson.getString("rightBracket");
            String logic = rowJson.getString("logic");
            int leftCount = countBrackets(leftBracket, '(');
            for (int k = 0; k < leftCount; k++) {
                ConditionGroup newGroup = new ConditionGroup();
                newGroup.setChildren(new ArrayList<>());
                // A new group is attached to its parent before it is pushed, so an unclosed '('
                // still leaves its rows in the tree.
                stack.peek().getChildren().add(newGroup);
                stack.push(newGroup);
            }

            ConditionRow row = jsonToRow(rowJson);
            // The row's logic describes how it links to the following node, not to the previous
            // one.
            row.setNextLogic(logic);
            stack.peek().getChildren().add(row);

            int rightCount = countBrackets(rightBracket, ')');
            for (int k = 0; k < rightCount; k++) {
                // The root is never popped, so surplus ')' characters are ignored. A closed group
                // takes the logic of the row that closed it, so that row's link applies to the
                // group as a whole.
                if (stack.size() > 1) {
                    ConditionGroup poppedGroup = stack.pop();
                    poppedGroup.setNextLogic(logic);
                }
            }
        }
        return rebalanceGroup(rootGroup);
    }

    // 后处理分组
    private static ConditionGroup rebalanceGroup(ConditionGroup group) {
        // Children are rebalanced first, so each nested group already has its final AND/OR shape
        // before this level is split; the recursive call's result is discarded, which is why
        // groups are updated in place.
        List<ConditionNode> originalChildren = group.getChildren();
        if (originalChildren == null || originalChildren.isEmpty()) {
            return group;
        }

        // 递归处理子组
        for (ConditionNode child : originalChildren) {
            if (child instanceof ConditionGroup) {
                rebalanceGroup((ConditionGroup) child);
            }
        }

        // 检查当前层级是否需要重分组
        boolean hasOr = false;
        for (ConditionNode node : originalChildren) {
            if ("OR".equalsIgnoreCase(node.getNextLogic())) {
                hasOr = true;
                break;
            }
        }

        // Without any OR link the level is a plain conjunction and keeps its children as they are.
        if (!hasOr) {
            group.setLogic("AND");
            return group;
        }

        // 重构逻辑树
        ConditionGroup newGroup = new ConditionGroup();
        newGroup.setLogic("OR");
        newGroup.setChildren(new ArrayList<>());

        List<ConditionNode> buffer = new ArrayList<>(originalChildren.size());
        for (int i = 0; i < originalChildren.size(); i++) {
            ConditionNode node = originalChildren.get(i);
            buffer.add(node);

            String linkLogic = node.getNextLogic();
            boolean isLastNode = (i == originalChildren.size() - 1);

            // A run of AND-linked nodes ends at an OR link, a missing link or the last child.
            // Example: A(AND) B(OR) C gives runs [A,B] and [C], so the level becomes OR(AND(A,B),
            // C).
            if ("OR".equalsIgnoreCase(linkLogic) || linkLogic == null || isLastNode) {
                if (buffer.size() == 1) {
                    // 单个节点直接添加
                    ConditionNode singleNode = buffer.get(0);
                    // Links are cleared once used, because the enclosing group's logic now carries
                    // the relation.
                    singleNode.setNextLogic(null);
                    newGroup.getChildren().add(singleNode);
                } else {
                    // 创建AND分组
                    ConditionGroup subAndGroup = new ConditionGroup();
                    subAndGroup.setLogic("AND");
                    subAndGroup.setChildren(new ArrayList<>(buffer));

                    // 清理节点上的logic标记
                    for (ConditionNode n : subAndGroup.getChildren()) {
                        n.setNextLogic(null);
                    }

                    newGroup.getChildren().add(subAndGroup);
                }
                buffer.clear();
            }
        }

        // 完整更新分组属性
        group.setLogic("OR");
        // The original group object is changed in place rather than replaced, so the parent's
        // child list still points at it.
        group.setChildren(newGroup.getChildren());

        return group;
    }

    private static int countBrackets(String str, char target) {
        // Counts every occurrence of the target character and ignores all others, so "( (" gives 2
        // and null gives 0.
        if (str == null) {
            return 0;
        }
        int count = 0;
        for (char c : str.toCharArray()) {
            if (c == target) {
                count++;
            }
        }
        return count;
    }

    private static ConditionRow jsonToRow(JSONObject json) {
        ConditionRow row = new ConditionRow();
        row.setParamName(json.getString("paramName"));
        row.setParamPath(json.getString("paramPath"));
        row.setParamType(json.getString("paramType"));
        // Operator.valueOf fails on a missing operator or a name that is not an enum constant.
        row.setOperator(Operator.valueOf(json.getString("operator")));
        // constValue is unboxed, so it must be present in the row JSON; only the fields for the
        // chosen kind of expected value are copied.
        boolean isConst = json.getBoolean("constValue");
        row.setConstValue(isConst);
        if (isConst) {
            row.setExpectedConst(json.getString("expectedConst"));
        } else {
            row.setExpectedName(json.getString("expectedName"));
            row.setExpectedPath(json.getString("expectedPath"));
        }
        return row;
    }

}
