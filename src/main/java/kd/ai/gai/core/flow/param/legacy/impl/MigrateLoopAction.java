/*
 * Splits a loop node's inputs between two loop groups by type and stores its outputs; the action's
 * plain input group is never set here. Unlike most migrators, the outputs are converted against
 * outParamMap, so they keep their references.
 */
package kd.ai.gai.core.flow.param.legacy.impl;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.engine.flow.LoopAction;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;
import kd.ai.gai.core.flow.param.dimension.ParamType;

/**
 * Desc: LoopAction参数迁移. The array inputs (varList with the inherited inParamMap) become the
 * arrays the loop iterates (LOOP_ARR_GROUP), other inputs and the loop variables (loopVarList with
 * loopParamMap) the loop variables (LOOP_VAR_GROUP), and the outputs (outputVars with outParamMap)
 * the loop's outputs, referencing the inner nodes.
 */
public class MigrateLoopAction extends AbstractMigrateAction<LoopAction> {

    public MigrateLoopAction(LoopAction action) {
        super(action);
    }

    @Override
    public void migrateParams() {
        List<ParamDefinition> inputParamDefList = toParamDefinitionList(action.getVarList(), action.getInParamMap());
        List<ParamDefinition> arrayParamDefList = new ArrayList<>(inputParamDefList.size());
        List<ParamDefinition> loopVarParamDefList = new ArrayList<>(inputParamDefList.size());
        for (ParamDefinition paramDefinition : inputParamDefList) {
            paramDefinition.setDirection(ParamDirection.INPUT);
            // Only type ARRAY goes to the array group; any other type, null included, becomes a
            // loop variable. For inputs [items: ARRAY, prefix: STRING] and loop vars [count], the
            // array group is [items] and the variable group is [prefix, count].
            if (paramDefinition.getType() == ParamType.ARRAY) {
                arrayParamDefList.add(paramDefinition);
            } else {
                loopVarParamDefList.add(paramDefinition);
            }
        }
        // These are converted against loopParamMap, not inParamMap.
        List<ParamDefinition> loopVarList = toParamDefinitionList(action.getLoopVarList(), action.getLoopParamMap());
        loopVarList.forEach(param -> param.setDirection(ParamDirection.INPUT));
        // Loop variables follow the non-array inputs in the variable group.
        loopVarParamDefList.addAll(loopVarList);
        action.setParams(LoopAction.LOOP_ARR_GROUP, arrayParamDefList);
        action.setParams(LoopAction.LOOP_VAR_GROUP, loopVarParamDefList);

        List<ParamDefinition> outputParamDefList = toParamDefinitionList(action.getOutputVars(), action.getOutParamMap());
        outputParamDefList.forEach(param -> param.setDirection(ParamDirection.OUTPUT));
        action.setParams(action.getOutputParamGroup(), outputParamDefList);
    }
}
