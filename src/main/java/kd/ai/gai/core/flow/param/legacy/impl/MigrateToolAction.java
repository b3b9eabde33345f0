/*
 * Rebuilds a tool node's input and output groups from its variables. Inputs are converted with
 * inParamMap and marked INPUT, outputs are converted without any mapping and marked OUTPUT, and
 * each list is stored with its own setParams call.
 */
package kd.ai.gai.core.flow.param.legacy.impl;

import java.util.List;

import kd.ai.gai.core.engine.flow.ToolAction;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;

/**
 * Desc: ToolAction参数迁移. The input variables with their mappings become the input parameters, the output variables the outputs.
 */
public class MigrateToolAction extends AbstractMigrateAction<ToolAction> {

    public MigrateToolAction(ToolAction action) {
        super(action);
    }

    @Override
    public void migrateParams() {
        List<ParamDefinition> inputParamDefList = toParamDefinitionList(action.getVarList(), action.getInParamMap());
        inputParamDefList.forEach(param -> param.setDirection(ParamDirection.INPUT));
        action.setParams(action.getInputParamGroup(), inputParamDefList);

        // With a null mapping, outputs take no reference, whatever inParamMap holds.
        List<ParamDefinition> outputParamDefList = toParamDefinitionList(action.getOutputVarList(), null);
        outputParamDefList.forEach(param -> param.setDirection(ParamDirection.OUTPUT));
        action.setParams(action.getOutputParamGroup(), outputParamDefList);
    }
}
