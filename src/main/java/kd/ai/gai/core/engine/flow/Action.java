/*
 * Base for flow nodes that keep their parameter definitions in an ordered map from group key to
 * parameter name to definition. The map is built, and legacy data migrated, on first access
 * through getParams. Every add, set, remove, clear and compile call that touches the map goes
 * through that accessor, so migration runs before any change. compileParamReference later swaps
 * definitions that refer to nodes of the same flow for ones built by the flow helper.
 */
package kd.ai.gai.core.engine.flow;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.ai.gai.core.flow.FlowConfigParamHelper;
import kd.ai.gai.core.flow.node.DesignNode;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;
import kd.ai.gai.core.flow.param.legacy.LegacyMigrationHelper;
import kd.bos.dataentity.resource.ResManager;

public abstract class Action extends Node implements DesignNode {

    /**
     * 输入类型参数部分
     */
    public static final String INPUT_PARAMS = "inputParams";

    /**
     * 输出类型参数部分
     */
    public static final String OUTPUT_PARAMS = "outputParams";

    /**
     * 节点参数
     */
    protected Map<String, Map<String, ParamDefinition>> params;

    /**
     * 输入参数标识
     */
    protected String inputParamGroup;

    /**
     * 输出参数标识
     */
    protected String outputParamGroup;

    @Deprecated
    private List<VarMapper> inParamMap;

    public void setInputParamGroup(String inputParamGroup) {
        this.inputParamGroup = inputParamGroup;
    }

    public void setOutputParamGroup(String outputParamGroup) {
        this.outputParamGroup = outputParamGroup;
    }

    public String getInputParamGroup() {
        return INPUT_PARAMS;
    }

    public String getOutputParamGroup() {
        return OUTPUT_PARAMS;
    }

    @Override
    public Map<String, Map<String, ParamDefinition>> getParams() {
        // A null map means nothing is loaded yet. The map is assigned before the node is passed to
        // the legacy migration, so any call back into getParams during migration gets this same
        // map instead of migrating again.
        if (params == null) {
            //这里为了兼容旧版本数据，需要构建一个有序数据， 所以采用LinkedHashMap
            params = new LinkedHashMap<>();
            LegacyMigrationHelper.migrateNode(this);
        }
        return params;
    }

    @Override
    public ParamDefinition addParam(String group, ParamDefinition paramDefinition) {
        // A null definition is rejected. Definitions are keyed by name, so a second one with the
        // same name replaces the first and the first is returned; otherwise null is returned.
        if (paramDefinition == null) {
            throw new IllegalArgumentException(ResManager.loadKDString("参数定义不能为空", "Action_0", "ai-gai-core", new Object[0]));
        }
        Map<String, ParamDefinition> groupParams = getParams()
                .computeIfAbsent(group, k -> new LinkedHashMap<>());//为了返回值，这里必须使用map且采用LinkedHashMap保持有序
        return groupParams.put(paramDefinition.getName(), paramDefinition);
    }

    @Override
    public void addParams(String group, Collection<ParamDefinition> paramDefinitions) {
        // Null or empty input returns without creating the group. Each element goes through
        // addParam, so a null element throws.
        if (paramDefinitions == null || paramDefinitions.isEmpty()) {
            return;
        }
        for (ParamDefinition paramDefinition : paramDefinitions) {
            this.addParam(group, paramDefinition);
        }
    }

    @Override
    public void setParams(String group, Collection<ParamDefinition> paramDefinitions) {
        // Unlike addParams, null elements are skipped. Definitions are added or replaced by name,
        // and entries not in the collection remain.
        if (paramDefinitions == null || paramDefinitions.isEmpty()) {
            return;
        }
        Map<String, ParamDefinition> groupParams = getParams()
                .computeIfAbsent(group, k -> new LinkedHashMap<>());
        for (ParamDefinition paramDefinition : paramDefinitions) {
            if (paramDefinition == null) {
                continue;
            }
            String inParamName = paramDefinition.getName();
            groupParams.put(inParamName, paramDefinition);
        }
    }

    @Override
    public ParamDefinition removeParam(String group, String paramName) {
        // A missing group yields null and is not created. A group left empty by the removal is
        // dropped, so removals never leave an empty group.
        Map<String, ParamDefinition> groupParams = getParams().get(group);
        if (groupParams == null) {
            return null;
        }
        ParamDefinition removed = groupParams.remove(paramName);
        if (groupParams.isEmpty()) {
            getParams().remove(group);
        }
        return removed;
    }

    @Override
    public Collection<ParamDefinition> clearGroupParams(String group) {
        // Returns the definitions of the removed group, or an empty list if the group did not
        // exist.
        Map<String, ParamDefinition> removed = getParams().remove(group);
        return removed != null ? removed.values() : Collections.emptyList();
    }

    @Override
    public void compileParamReference(Flow flow) {
        //获取节点的参数定义map
        Map<String, Map<String, ParamDefinition>> originParamDefinitions = this.getParams();
        //遍历参数定义并对其进行引用类型的编译
        originParamDefinitions.forEach((groupKey, definitionMap) -> {
            //编译分组参数
            compileGroupParamReference(flow, definitionMap);
        });
    }

    protected void compileGroupParamReference(Flow flow, Map<String, ParamDefinition> definitionMap) {
        definitionMap.entrySet()
                .forEach(entry -> {
                    ParamDefinition originParamDefinition = entry.getValue();
                    //非本流程节点引用的参数定义
                    if (!originParamDefinition.isReference() || originParamDefinition.isHeterogeneousReference()) {
                        return;
                    }
                    //将通过转换获得新的参数定义，返回新的参数定义
                    ParamDefinition paramDef = FlowConfigParamHelper.createReferenceParamDefinition(flow, this, originParamDefinition);

                    //设置新的参数定义信息到映射表
                    entry.setValue(paramDef);
                });
    }

    @Deprecated
    public List<VarMapper> getInParamMap() {
        return inParamMap;
    }

    @Deprecated
    public void setInParamMap(List<VarMapper> inParamMap) {
        this.inParamMap = inParamMap;
    }

    /**
     * 判断该节点类型是否需要记录变量
     */
    public Optional<ParamDirection> recordHistoryRecord() {
        // The default is no recording. Subclasses can override this to return a direction.
        return Optional.empty();
    }

}
