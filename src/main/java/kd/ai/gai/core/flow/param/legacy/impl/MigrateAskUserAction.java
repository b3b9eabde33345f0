/*
 * Rebuilds an ask-user node's inputs and outputs in two passes, each stored with one setParams
 * call on the action's own group. Inputs come from the message conversion. Outputs start with
 * those of the four built-in reply names that are not declared, followed by the declared outputs
 * in their own order.
 */
package kd.ai.gai.core.flow.param.legacy.impl;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.Constant;
import kd.ai.gai.core.engine.flow.AskUserAction;
import kd.ai.gai.core.flow.param.builder.ParamDefinitionBuilder;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;

/**
 * Desc: AskUserAction参数迁移. The question's message elements (constants, or references through their mappings) become the input parameters, the output variables the outputs, after the reply outputs the older engine gives every ask-user node (a declared one of the same name takes its place).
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

        List<ParamDefinition> outputParamDefList = new ArrayList<>();
        // Outputs are converted with no mapping list, and the declared names are read first so the
        // built-ins below can be checked against them.
        List<ParamDefinition> declaredParamDefList = toParamDefinitionList(action.getOutputVarList(), null);
        for (String name : new String[] {Constant.ENGINE.ASK_USER_OUTPUT, Constant.ENGINE.ASK_USER_RESPONSE,
                Constant.ENGINE.ASK_USER_OPTION_ID, Constant.ENGINE.ASK_USER_OPTION_CONTENT}) {
            // The match is by exact, case-sensitive name. Declaring any of the four drops that
            // built-in and keeps the declared one after the built-ins.
            if (declaredParamDefList.stream().noneMatch(param -> name.equals(param.getName()))) {
                outputParamDefList.add(ParamDefinitionBuilder.string(name).asOutput().makePublic().build());
            }
        }
        outputParamDefList.addAll(declaredParamDefList);
        outputParamDefList.forEach(param -> param.setDirection(ParamDirection.OUTPUT));
        action.setParams(action.getOutputParamGroup(), outputParamDefList);
    }
}
