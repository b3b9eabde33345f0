/*
 * Builds a condition node by turning its outgoing transfers into guarded edges. Each transfer's
 * output index selects a condition param from the action's output group. When that param exists,
 * the transfer gets a one-row condition requiring the param to equal the text "true". Transfers
 * without a matching param keep their current condition. The node itself is then built by the
 * basic factory.
 */
package kd.ai.gai.core.flow.build.impl;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.Condition;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.Transfer;
import kd.ai.gai.core.flow.condition.ConditionUtils;
import kd.ai.gai.core.flow.param.builder.ParamPathBuilder;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.helper.ParamPathHelper;
import kd.ai.gai.flow.flow.core.BlockBuilder;
import kd.ai.gai.flow.flow.core.NodeBuilder;

public class ConditionNodeBuilderFactory extends BasicNodeBuilderFactory {

    @Override
    public NodeBuilder buildNode(BlockBuilder parent, Context context, Flow gaiFlow, Action action) {
        List<Integer> transferOutList = action.getTransferOutList();
        // The case params are read from the output group, which also holds the default branch's.
        Map<String, ParamDefinition> outputParams = (Map) action.getParams().get(action.getOutputParamGroup());
        for (Integer transferId : transferOutList) {
            Transfer transfer = gaiFlow.findTransferById(transferId);
            // The transfer's output index selects the param name through
            // ConditionUtils.getConditionGroupParamName; when no param has that name, the transfer
            // is skipped.
            int index = transfer.getOutputIndex();
            ParamDefinition conditionParam = outputParams.get(ConditionUtils.getConditionGroupParamName(index));
            if (conditionParam == null) {
                continue;
            }
            Condition condition = new Condition();
            Condition.Row row = new Condition.Row();
            condition.setName(conditionParam.getName());
            // The left side references this same node's condition param: a reference string is
            // built from the action id and the param name, then parsed back into a path.
            row.setLeftParamPath(ParamPathHelper.parseFullPath(ParamPathBuilder.createReferenceString(String.valueOf(action.getId()), conditionParam.getName())));
            row.setOperator(Condition.Operator.EQ);
            row.setValueType(Condition.ValueType.TEXT);
            row.setLeftNodeId(action.getId());
            // The row compares as text, so it passes only when the param's value equals
            // Boolean.TRUE.toString(), which is "true".
            row.setText(Boolean.TRUE.toString());

            condition.setConditionRows(Collections.singletonList(row));
            // Any condition already on the transfer is replaced by this single-row condition.
            transfer.setCondition(condition);
        }
        // The node is built by the basic factory only after every matching transfer has its
        // condition.
        return super.buildNode(parent, context, gaiFlow, action);
    }
}
