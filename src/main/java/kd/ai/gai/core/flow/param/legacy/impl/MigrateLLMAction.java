/*
 * Fills three groups of an LLM node in turn: the input group from inParamMap, DEFAULT_GROUP from
 * the two single mappers, and the output group with one fixed text output. Each group is replaced
 * by a single setParams call, even when its list is empty. The action's own output variable list
 * is never read.
 */
package kd.ai.gai.core.flow.param.legacy.impl;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.engine.flow.LLMAction;
import kd.ai.gai.core.engine.flow.VarMapper;
import kd.ai.gai.core.enuz.OutPreVar;
import kd.ai.gai.core.flow.param.builder.ParamDefinitionBuilder;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;
import kd.ai.gai.core.flow.param.dimension.ParamType;
import kd.ai.gai.core.flow.param.legacy.LegacyMigrationHelper;

/**
 * Desc: LLMAction参数迁移. The prompt variables (inParamMap) become text inputs referencing the
 * mapped outputs; the user input and repository mappings become the DEFAULT_GROUP parameters
 * "userInputMapper" and "repoMapper" the node reads; the node gets the model's default text output
 * (prompt_output).
 */
public class MigrateLLMAction extends AbstractMigrateAction<LLMAction> {

    public MigrateLLMAction(LLMAction action) {
        super(action);
    }

    @Override
    public void migrateParams() {
        List<VarMapper> inParamMap = action.getInParamMap();
        // A null inParamMap gives an empty input group rather than leaving the old one in place.
        List<ParamDefinition> inputParamDefList = new ArrayList<>(inParamMap == null ? 0 : inParamMap.size());
        if (inParamMap != null) {
            for (VarMapper varMapper : inParamMap) {
                ParamDefinition paramDefinition = LegacyMigrationHelper.convertVarMapper(varMapper, ParamType.STRING);
                paramDefinition.setHeterogeneousReference(true);
                inputParamDefList.add(paramDefinition);
            }
        }
        action.setParams(action.getInputParamGroup(), inputParamDefList);

        List<ParamDefinition> defaultParamDefList = new ArrayList<>(2);
        // User input is added before repository, so the group holds zero, one or two definitions
        // in that order; for example, only the repository one when the user input mapper is
        // missing.
        addMapper(defaultParamDefList, action.getUserInputMapper(), LLMAction.USERINPUT_MAPPER);
        addMapper(defaultParamDefList, action.getRepoMapper(), LLMAction.REPO_MAPPER);
        action.setParams("DEFAULT_GROUP", defaultParamDefList);

        List<ParamDefinition> outputParamDefList = new ArrayList<>(1);
        outputParamDefList.add(ParamDefinitionBuilder.string(OutPreVar.GPT_OUTPUT.getVar())
                .description(OutPreVar.GPT_OUTPUT.getName())
                .asOutput().makePublic().build());
        action.setParams(action.getOutputParamGroup(), outputParamDefList);
    }

    /**
     * Skips a mapper that is absent or names no output. Otherwise it converts the mapper as STRING
     * and renames it to the fixed name given, whatever name the mapper carried.
     */
    private static void addMapper(List<ParamDefinition> paramDefList, VarMapper varMapper, String paramName) {
        if (varMapper == null || varMapper.getOutVarName() == null) {
            return;
        }
        ParamDefinition paramDefinition = LegacyMigrationHelper.convertVarMapper(varMapper, ParamType.STRING);
        paramDefinition.setName(paramName);
        paramDefinition.setHeterogeneousReference(true);
        paramDefinition.setDirection(ParamDirection.INPUT);
        paramDefList.add(paramDefinition);
    }
}
