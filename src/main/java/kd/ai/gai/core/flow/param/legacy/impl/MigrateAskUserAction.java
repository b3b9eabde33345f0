package kd.ai.gai.core.flow.param.legacy.impl;

import java.util.List;

import kd.ai.gai.core.engine.flow.AskUserAction;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;

/**
 * Desc: AskUserAction参数迁移. The question's message elements (constants, or references through their mappings) become the input parameters, the output variables the outputs.
 */
public class MigrateAskUserAction extends AbstractMigrateAction<AskUserAction> {

    public MigrateAskUserAction(AskUserAction action) {
        super(action);
    }

    @Override
    public void migrateParams() {
        List<ParamDefinition> inputParamDefList = toMessageParamDefinitionList(action.getVarList(), action.getInParamMap());
        inputParamDefList.forEach(param -> param.setDirection(ParamDirection.INPUT));
        action.setParams(action.getInputParamGroup(), inputParamDefList);

        List<ParamDefinition> outputParamDefList = toParamDefinitionList(action.getOutputVarList(), null);
        outputParamDefList.forEach(param -> param.setDirection(ParamDirection.OUTPUT));
        action.setParams(action.getOutputParamGroup(), outputParamDefList);
    }
}
