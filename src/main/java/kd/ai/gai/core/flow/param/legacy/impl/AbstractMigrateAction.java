/*
 * Base for migrating a legacy flow Action's parameters: a subclass holds one action and implements
 * migrateParams using the two protected helpers. Each helper turns a Var list plus a VarMapper
 * list into ParamDefinitions. The mappers are indexed by input variable name, then the variables
 * are walked in order, giving one definition per Var in the same order.
 */
package kd.ai.gai.core.flow.param.legacy.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.Var;
import kd.ai.gai.core.engine.flow.VarMapper;
import kd.ai.gai.core.enuz.MessageType;
import kd.ai.gai.core.flow.param.define.MessageParamDefinition;
import kd.ai.gai.core.flow.param.define.NodeParamPath;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamSource;
import kd.ai.gai.core.flow.param.legacy.IMigrateAction;
import kd.ai.gai.core.flow.param.legacy.LegacyMigrationHelper;

/**
 * Desc: Action参数迁移抽象类
 */
public abstract class AbstractMigrateAction<T extends Action> implements IMigrateAction {

    /**
     * 待迁移的Action
     */
    protected T action;

    public AbstractMigrateAction(T action) {
        this.action = action;
    }

    /**
     * Subclasses build the new definitions and write them back onto the held action; nothing in
     * this base class calls it.
     */
    public abstract void migrateParams();

    public T getAction() {
        return action;
    }

    public void setAction(T action) {
        this.action = action;
    }

    /**
     * 将Var和VarMapper转换为ParamDefinition
     *
     * @param varList       入参
     * @param varMapperList 映射
     * @return 参数列表
     */
    protected List<ParamDefinition> toParamDefinitionList(List<Var> varList, List<VarMapper> varMapperList) {
        // Null lists are treated as empty, so a null varList yields an empty result instead of an
        // exception.
        if (varList == null) {
            varList = new ArrayList<>();
        }
        if (varMapperList == null) {
            varMapperList = new ArrayList<>();
        }
        Map<String, VarMapper> mapVarMapper = new HashMap<>(varMapperList.size());
        // Keyed by input variable name: if two mappers share a name the later one wins, and a Var
        // with no mapper is passed to convert with a null mapper.
        varMapperList.forEach(varMapper -> mapVarMapper.put(varMapper.getInVarName(), varMapper));
        List<ParamDefinition> paramDefinitionList = new ArrayList<>(varList.size());
        for (Var var : varList) {
            paramDefinitionList.add(LegacyMigrationHelper.convert(var, mapVarMapper.get(var.getName())));
        }
        return paramDefinitionList;
    }

    /**
     * 将Var和VarMapper转换为Message类型的ParamDefinition
     * 非常量参数的VarMapper在迁移时转为引用
     *
     * @param varList       入参
     * @param varMapperList 映射
     * @return 参数列表
     */
    protected List<ParamDefinition> toMessageParamDefinitionList(List<Var> varList, List<VarMapper> varMapperList) {
        varList = varList == null ? Collections.emptyList() : varList;
        varMapperList = varMapperList == null ? Collections.emptyList() : varMapperList;
        Map<String, VarMapper> varMapperMap = new HashMap<>(varMapperList.size());
        varMapperList.forEach(varMapper -> varMapperMap.put(varMapper.getInVarName(), varMapper));

        List<ParamDefinition> paramDefList = new ArrayList<>(varList.size());
        varList.forEach(var -> {
            ParamDefinition paramDefinition = new MessageParamDefinition(var.getName(),
                    MessageType.parse(var.getType()));
            // 常量
            if (var.isInput()) {
                // Input vars become constants carrying their stored value, and any mapper for them
                // is ignored.
                paramDefinition.setSource(ParamSource.CONSTANT);
                paramDefinition.setConstantValue(var.getValue());
            } else {
                paramDefinition.setSource(ParamSource.REFERENCE);
                VarMapper varMapper = varMapperMap.get(var.getName());
                // A non-input Var without a mapper stays a REFERENCE with no path. Example: a
                // mapper with outNodeId 7 and outVarName answer gives node "7", output "answer".
                if (varMapper != null) {
                    NodeParamPath path = new NodeParamPath();
                    path.setNodeId(String.valueOf(varMapper.getOutNodeId()));
                    path.setOutputParamName(varMapper.getOutVarName());
                    paramDefinition.setReferencePath(path);
                }
            }
            paramDefList.add(paramDefinition);
        });
        return paramDefList;
    }
}
