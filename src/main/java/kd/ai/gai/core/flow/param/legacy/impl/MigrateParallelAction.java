/*
 * Writes a parallel node's parameters into the batch groups declared on BatchAction instead of the
 * action's own input and output group getters. Inputs are matched against inParamMap and outputs
 * get no mapping. Each list has its direction set before it is stored.
 */
package kd.ai.gai.core.flow.param.legacy.impl;

import java.util.List;

import kd.ai.gai.core.engine.flow.BatchAction;
import kd.ai.gai.core.engine.flow.ParallelAction;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;

/**
 * Desc: ParallelAction参数迁移. The inputs (varList with the inherited inParamMap) become the batch
 * inputs, whose arrays are split per run, and the output variables the batch outputs, collected
 * from the runs.
 */
public class MigrateParallelAction extends AbstractMigrateAction<ParallelAction> {

    public MigrateParallelAction(ParallelAction action) {
        super(action);
    }

    @Override
    public void migrateParams() {
        // Arrays are not separated here; the batch input group holds every input, array or not.
        List<ParamDefinition> inputParamDefList = toParamDefinitionList(action.getVarList(), action.getInParamMap());
        inputParamDefList.forEach(param -> param.setDirection(ParamDirection.INPUT));
        action.setParams(BatchAction.BATCH_INPUT_GROUP, inputParamDefList);

        List<ParamDefinition> outputParamDefList = toParamDefinitionList(action.getOutputVarList(), null);
        outputParamDefList.forEach(param -> param.setDirection(ParamDirection.OUTPUT));
        action.setParams(BatchAction.BATCH_OUTPUT_GROUP, outputParamDefList);
    }
}
