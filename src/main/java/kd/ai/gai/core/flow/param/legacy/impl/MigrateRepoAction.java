/*
 * Migrates a knowledge-repository action into three parameter groups written back onto it: inputs
 * from its Vars and mappers, a default group with the dynamic repo mappers, and one output array.
 * Inputs get a private string "query" appended when none has that name. The output array's element
 * structure comes from the result bean for the action's repo type. An unknown type throws a
 * business exception after the input and default groups are already set.
 */
package kd.ai.gai.core.flow.param.legacy.impl;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.flow.RepoAction;
import kd.ai.gai.core.flow.param.builder.ParamDefinitionBuilder;
import kd.ai.gai.core.flow.param.converter.ParamDefinitionConverterUtil;
import kd.ai.gai.core.flow.param.define.BasicParamDefinition;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;
import kd.ai.gai.core.flow.param.dimension.ParamType;
import kd.ai.gai.core.flow.param.legacy.LegacyMigrationHelper;
import kd.ai.gai.core.repo.result.DocumentRepoResult;
import kd.ai.gai.core.repo.result.MetaRepoResult;
import kd.ai.gai.core.repo.result.StructuredRepoResult;
import kd.ai.gai.core.repo.result.UniversalRepoResult;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * Desc: RepoAction参数迁移
 */
public class MigrateRepoAction extends AbstractMigrateAction<RepoAction> {

    public MigrateRepoAction(RepoAction action) {
        super(action);
    }

    @Override
    public void migrateParams() {
        List<ParamDefinition> inputParamDefList = toParamDefinitionList(action.getVarList(), action.getInParamMap());
        // 缺少query入参时补充一个私有的检索关键词参数
        String desc = ResManager.loadKDString("检索关键词", "MigrateRepoAction_0", "ai-gai-core");
        // Any language tag other than exactly zh-CN replaces the loaded text with the English
        // phrase, so the description is Chinese only for zh-CN.
        if (!RequestContext.get().getLang().getLangTag().equals("zh-CN")) {
            desc = "Search Keywords";
        }
        // Matched by exact name only; an existing "query" param of any type is kept as it is and
        // nothing is added.
        if (inputParamDefList.stream().noneMatch(param -> "query".equals(param.getName()))) {
            BasicParamDefinition queryParam = ParamDefinitionBuilder.string("query")
                    .description(desc)
                    .asInput()
                    .makePrivate()
                    .build();
            inputParamDefList.add(queryParam);
        }

        // Direction is set after the query param is appended, so it covers converted and added
        // params alike.
        inputParamDefList.forEach(param -> param.setDirection(ParamDirection.INPUT));
        action.setParams(action.getInputParamGroup(), inputParamDefList);

        // 默认信息参数
        List<ParamDefinition> defaultParamDefList = new ArrayList<>(4);
        // Both mappers are optional, so the group may be set empty; the fixed names repoMapper and
        // universalRepoMapper replace whatever name the conversion produced.
        if (action.getRepoMapper() != null) {
            ParamDefinition repoParam = LegacyMigrationHelper.convertVarMapper(action.getRepoMapper(), ParamType.STRING);
            repoParam.setName("repoMapper");
            repoParam.setDescription(ResManager.loadKDString("动态知识库ID列表","MigrateRepoAction_1", "ai-gai-core"));
            defaultParamDefList.add(repoParam);
        }
        if (action.getUniversalRepoMapper() != null) {
            ParamDefinition universalRepoParam = LegacyMigrationHelper
                    .convertVarMapper(action.getUniversalRepoMapper(), ParamType.STRING);
            universalRepoParam.setName("universalRepoMapper");
            universalRepoParam.setDescription(ResManager.loadKDString("动态通用知识库信息","MigrateRepoAction_2", "ai-gai-core"));
            defaultParamDefList.add(universalRepoParam);
        }
        defaultParamDefList.forEach(param -> param.setDirection(ParamDirection.INPUT));
        // DEFAULT_GROUP is a literal key, unlike the input and output group keys read from the
        // action.
        action.setParams("DEFAULT_GROUP", defaultParamDefList);

        // 输出结果，按知识库类型确定元素结构
        List<ParamDefinition> outputParamDefList = new ArrayList<>(1);
        String itemParamName = "item";
        ParamDefinition repoItemParamDef;
        // Paired types share one result bean: select and dynamic use the document result,
        // universal and dynamic_universal the universal result.
        switch (action.getRepoType()) {
            case "select":
            case "dynamic":
                repoItemParamDef = ParamDefinitionConverterUtil.fromJavaBean(new DocumentRepoResult().getItemsClass(), itemParamName);
                break;
            case "structure":
                repoItemParamDef = ParamDefinitionConverterUtil.fromJavaBean(new StructuredRepoResult().getItemsClass(), itemParamName);
                break;
            case "meta":
                repoItemParamDef = ParamDefinitionConverterUtil.fromJavaBean(new MetaRepoResult().getItemsClass(), itemParamName);
                break;
            case "universal":
            case "dynamic_universal":
                repoItemParamDef = ParamDefinitionConverterUtil.fromJavaBean(new UniversalRepoResult().getItemsClass(), itemParamName);
                break;
            default:
                throw new KDBizException(Errors.notSupportRepoType(action.getRepoType()));
        }

        // outputList为数组类型的出参
        outputParamDefList.add(ParamDefinitionBuilder.array("outputList", repoItemParamDef).build());
        outputParamDefList.forEach(param -> param.setDirection(ParamDirection.OUTPUT));
        action.setParams(action.getOutputParamGroup(), outputParamDefList);
    }
}
