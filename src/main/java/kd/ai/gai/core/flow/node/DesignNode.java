/*
 * Design-time flow nodes keep their parameters in a two-level map, group name to parameter name to
 * ParamDefinition, returned by getParams. Implementors supply that map and the mutators; every
 * default method here only reads getParams and returns a fresh list or an Optional, so changing a
 * returned list never changes the node. The lookups walk groups and parameters in the map's own
 * iteration order, and the "WithoutSessionGroup" variants skip the group keyed "session". The
 * default getters carry @Transient and @JSONField(serialize = false) so that bean and fastjson
 * serialization do not treat them as properties.
 */
package kd.ai.gai.core.flow.node;

import com.alibaba.fastjson.annotation.JSONField;

import java.beans.Transient;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;
import kd.ai.gai.core.flow.param.dimension.ParamVisibility;

/**
 * 流程中的设计节点
 *
 *
 */
public interface DesignNode {
    /**
     * 默认参数分组
     * 无分组等同于这个组
     */
    String DEFAULT_GROUP = "DEFAULT_GROUP";


    /**
     * 获取所有参数
     *
     * @return
     */
    Map<String, Map<String, ParamDefinition>> getParams();

    /**
     * 新增单个参数，如果参数存在会导致替换
     *
     * @param group
     * @param param
     * @return
     */
    ParamDefinition addParam(String group, ParamDefinition param);

    /**
     * 增量新增参数，导入型补充参数用
     *
     * @param group
     * @param param
     */
    void addParams(String group, Collection<ParamDefinition> param);

    /**
     * 清理后导入，以前的参数会被清理
     *
     * @param group
     * @param param
     */
    void setParams(String group, Collection<ParamDefinition> param);

    /**
     * 移除某个参数
     *
     * @param group     组
     * @param paramName 参数名
     * @return 被移除的参数
     */
    ParamDefinition removeParam(String group, String paramName);

    /**
     * 清理整组参数
     *
     * @param group 组
     * @return 被清理下来的参数
     */
    Collection<ParamDefinition> clearGroupParams(String group);

    /**
     * 视觉编译阶段必用来编译设计参数的
     *
     * @param flow 一套完整的流程定义
     */
    void compileParamReference(Flow flow);

    /**
     * 获取某个分组的所有参数
     *
     * @param group 分组
     * @return
     */
    @Transient
    @JSONField(serialize = false)
    default List<ParamDefinition> getParamByGroup(String group) {
        // An unknown group gives an empty list, not null; the values are copied, so the list is
        // independent of the node's map.
        Map<String, ParamDefinition> stringParamDefinitionMap = this.getParams().get(group);
        return stringParamDefinitionMap != null ? new ArrayList<>(stringParamDefinitionMap.values()) : new ArrayList<>();
    }

    /**
     * 获取指定参数
     *
     * @param group     分组
     * @param paramName 参数名称
     * @return 参数定义
     */
    @Transient
    @JSONField(serialize = false)
    default Optional<ParamDefinition> getParamByName(String group, String paramName) {
        // Absence at either level, group or parameter name, ends as Optional.empty().
        Map<String, ParamDefinition> stringParamDefinitionMap = this.getParams().get(group);
        if (stringParamDefinitionMap == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(stringParamDefinitionMap.get(paramName));
    }

    /**
     * 根据参数名称和可见性查找参数
     *
     * @param paramName
     * @param paramVisibility
     * @return
     */
    @Transient
    @JSONField(serialize = false)
    default Optional<ParamDefinition> getParamByName(String paramName, ParamVisibility... paramVisibility) {
        // The varargs become a set, so passing no visibility at all always yields
        // Optional.empty(), and duplicates have no effect.
        Set<ParamVisibility> paramVisibilitySet = new HashSet<>(Arrays.asList(paramVisibility));
        Map<String, Map<String, ParamDefinition>> params = this.getParams();
        for (Map<String, ParamDefinition> paramDefByName : params.values()) {
            for (ParamDefinition paramDefinition : paramDefByName.values()) {
                // Unlike the group-based overload, this searches every group including "session";
                // if two groups hold a matching parameter of the same name, the one found first in
                // map iteration order is returned.
                if (paramVisibilitySet.contains(paramDefinition.getVisibility()) && paramDefinition.getName().equals(paramName)) {
                    return Optional.of(paramDefinition);
                }
            }
        }
        return Optional.empty();
    }

    /**
     * 根据参数方向查找所有分组下的参数
     *
     * @return
     */
    @Transient
    @JSONField(serialize = false)
    default List<ParamDefinition> getParamByDirection(ParamDirection... paramDirections) {
        // As with visibility, calling this with no directions returns an empty list.
        Collection<ParamDirection> directions = new HashSet<>(Arrays.asList(paramDirections));
        List<ParamDefinition> result = new ArrayList<>();
        Map<String, Map<String, ParamDefinition>> params = this.getParams();
        for (Map<String, ParamDefinition> groupParams : params.values()) {
            for (ParamDefinition paramDefinition : groupParams.values()) {
                // A parameter is collected once per group it sits in, and parameters from all
                // groups, "session" included, are mixed into one list.
                if (directions.contains(paramDefinition.getDirection())) {
                    result.add(paramDefinition);
                }
            }
        }
        return result;
    }

    /**
     * 获取所有分组下的输入参数
     *
     * @return
     */
    @Transient
    @JSONField(serialize = false)
    default List<ParamDefinition> getInputParams() {
        // Uses isInput rather than a direction set and includes the "session" group; a parameter
        // that is both input and output also appears in getOutputParams.
        List<ParamDefinition> result = new ArrayList<>();
        Map<String, Map<String, ParamDefinition>> params = this.getParams();
        for (Map<String, ParamDefinition> groupParams : params.values()) {
            for (ParamDefinition paramDefinition : groupParams.values()) {
                if (paramDefinition.isInput()) {
                    result.add(paramDefinition);
                }
            }
        }
        return result;
    }

    /**
     * 获取列表下所有输入型参数 （排除空间session)
     *
     * @return 结果
     */
    @Transient
    @JSONField(serialize = false)
    default List<ParamDefinition> getInputParamsWithoutSessionGroup() {
        List<ParamDefinition> result = new ArrayList<>();
        Map<String, Map<String, ParamDefinition>> params = this.getParams();
        // The first lambda argument is the group key, despite its name.
        params.forEach((groupParams, paramDefByName) -> {
            // The match on "session" is exact and case-sensitive; groups whose inner map is null
            // are skipped as well, which the non-session variants do not do.
            if ("session".equals(groupParams) || paramDefByName == null) {
                // 不处理session分组下的参数
                return;
            }
            paramDefByName.forEach((paramName, paramDefinition) -> {
                if (paramDefinition.isInput()) {
                    result.add(paramDefinition);
                }
            });
        });
        return result;
    }

    /**
     * 获取所有分组下的输出参数
     *
     * @return
     */
    @Transient
    @JSONField(serialize = false)
    default List<ParamDefinition> getOutputParams() {
        // Mirrors getInputParams with isOutput; the "session" group is included.
        List<ParamDefinition> result = new ArrayList<>();
        Map<String, Map<String, ParamDefinition>> params = this.getParams();
        for (Map<String, ParamDefinition> groupParams : params.values()) {
            for (ParamDefinition paramDefinition : groupParams.values()) {
                if (paramDefinition.isOutput()) {
                    result.add(paramDefinition);
                }
            }
        }
        return result;
    }

    /**
     * 获取列表下所有输出型参数 （排除空间session)
     *
     * @return 结果
     */
    @Transient
    @JSONField(serialize = false)
    default List<ParamDefinition> getOutputParamsWithoutSessionGroup() {
        List<ParamDefinition> result = new ArrayList<>();
        Map<String, Map<String, ParamDefinition>> params = this.getParams();
        params.forEach((group, paramDefByName) -> {
            // Same filtering as getInputParamsWithoutSessionGroup: exact "session" key and null
            // inner maps are skipped, and the return only leaves the current group.
            if ("session".equals(group) || paramDefByName == null) {
                // 不处理session分组下的参数
                return;
            }
            paramDefByName.forEach((paramName, paramDefinition) -> {
                if (paramDefinition.isOutput()) {
                    result.add(paramDefinition);
                }
            });
        });
        return result;
    }

}
