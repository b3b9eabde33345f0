/*
 * Builds RoundNodeData snapshots of a node's parameters from a running Execution. createActionInfo
 * sets the input and output flags from a ParamDirection, and appendVariables branches on the node
 * kind: loop, batch (only when run by BatchProcessNodeApplicationImpl), condition, or ordinary.
 * Set-variable nodes go through separate methods: createSetVariableActionInParam records each
 * mapper's source values, and updateSetVariableActionOutParam appends values to an existing
 * RoundNodeData's output list. Values are read through one shared static IParamManager; a
 * parameter whose read throws is logged at debug level and left out, so a snapshot can be partial.
 */
package kd.ai.gai.core.flow.var.round;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.BatchAction;
import kd.ai.gai.core.engine.flow.ConditionAction;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.LoopAction;
import kd.ai.gai.core.engine.flow.SetSessionVarMapper;
import kd.ai.gai.core.engine.flow.SetSessionVariableAction;
import kd.ai.gai.core.engine.flow.SetVarMapper;
import kd.ai.gai.core.engine.flow.SetVariableAction;
import kd.ai.gai.core.enuz.VariableOpEnum;
import kd.ai.gai.core.flow.biz.application.AbstractNodeApplication;
import kd.ai.gai.core.flow.biz.application.BatchProcessNodeApplicationImpl;
import kd.ai.gai.core.flow.param.define.ArrayParamDefinition;
import kd.ai.gai.core.flow.param.define.MessageParamDefinition;
import kd.ai.gai.core.flow.param.define.NodeParamPath;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;
import kd.ai.gai.core.flow.param.dimension.ParamType;
import kd.ai.gai.core.flow.param.dimension.ParamVisibility;
import kd.ai.gai.core.flow.param.execution.IParamManager;
import kd.ai.gai.core.flow.param.execution.ParamManagerFactory;
import kd.ai.gai.core.flow.var.round.model.RoundNodeData;
import kd.ai.gai.core.util.GaiFieldTypeInitUtils;
import kd.ai.gai.flow.flow.core.Execution;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 节点数据提取器，负责从执行上下文中提取节点数据
 */
public class NodeDataExtractor {
    private static final Log log = LogFactory.getLog(NodeDataExtractor.class);
    /**
     * Created once when the class loads and used by both addVariableInfo overloads.
     */
    private static final IParamManager paramManager = ParamManagerFactory.createParamManager();

    /**
     * 创建包含Action信息的ActionInfo
     */
    public static RoundNodeData createActionInfo(AbstractNodeApplication application,Execution e, Action action, String nodeId, int executionId, ParamDirection paramDirection) {

        // 创建ActionInfo，先设置节点类型
        RoundNodeData nodeInfo = new RoundNodeData(action.getClass().getName(), nodeId, String.valueOf(action.getBlockNodeId()), executionId);

        // 设置输入输出变量
        boolean recordInputParams = paramDirection == ParamDirection.INPUT || paramDirection == ParamDirection.BOTH;
        boolean recordOutputParams = paramDirection == ParamDirection.OUTPUT || paramDirection == ParamDirection.BOTH;
        // BOTH sets both flags, INPUT or OUTPUT sets one, and any other value, null included, sets
        // neither.
        appendVariables(application,e, action, recordInputParams, nodeInfo, recordOutputParams);

        // 设置节点在流程中的位置
        Object nodeIdAt = e.getRuntime().getRootMemory().getProperty("NODE_ID_AT_" + nodeId);
        // The position is read from root memory under "NODE_ID_AT_" plus the node id; when absent
        // the RoundNodeData keeps its default, and a non-numeric value makes parseInt throw
        // NumberFormatException.
        if (nodeIdAt != null) {
            nodeInfo.setNodeAt(Integer.parseInt(nodeIdAt.toString()));
        }

        return nodeInfo;
    }

    /**
     * 给 RoundNodeData 追加变量信息
     * @param e 执行上下文
     * @param action 当前节点
     * @param recordInputParams 是否记录输入参数
     * @param nodeInfo 节点信息对象
     * @param recordOutputParams 是否记录输出参数
     */
    private static void appendVariables(AbstractNodeApplication application, Execution e, Action action, boolean recordInputParams, RoundNodeData nodeInfo, boolean recordOutputParams) {
        // 处理循环节点的特殊情况
        if (action instanceof LoopAction) {
            // 记录输入参数
            if (recordInputParams) {
                // 记录循环数组相关输入
                for (ParamDefinition paramDef : action.getParamByGroup("LOOP_ARR_GROUP")) {
                    // Loop inputs come from the two loop groups, array group first and then
                    // variable group, rather than from the action's ordinary input list.
                    addVariableInfo(e, action, nodeInfo.getInputParams(), paramDef);
                }

                // 记录循环变量输入
                for (ParamDefinition paramDef : action.getParamByGroup("LOOP_VAR_GROUP")) {
                    addVariableInfo(e, action, nodeInfo.getInputParams(), paramDef);
                }
            }

            if (recordOutputParams) {
                // 记录输出参数（循环结果）
                for (ParamDefinition paramDef : action.getOutputParams()) {
                    // Loop outputs use every output param, without the session-group filter
                    // applied to ordinary nodes.
                    addVariableInfo(e, action, nodeInfo.getOutputParams(), paramDef);
                }
            }
            // Returning here keeps loop nodes out of the batch, condition and ordinary branches
            // below.
            return;
        }

        // Both checks must hold; a BatchAction run by any other application falls through to the
        // ordinary branch. Batch values go into the separate batch input and output lists.
        if (application instanceof BatchProcessNodeApplicationImpl && (action instanceof BatchAction)) {
            // 记录输入参数
            if (recordInputParams) {
                // 记录批处理输入数组
                for (ParamDefinition paramDef : ((BatchAction) action).getBatchInputParams()) {
                    addVariableInfo(e, action, nodeInfo.getBatchInputParams(), paramDef);
                }
            }
            if (recordOutputParams) {
                for (ParamDefinition paramDef : ((BatchAction) action).getBatchOutputParams()) {
                    addVariableInfo(e, action, nodeInfo.getBatchOutputParams(), paramDef);
                }
            }
            return;
        }

        if(action instanceof ConditionAction) {
            // 记录判断节点的条件日志
            Object conditionLog = e.getProperty("conditionLog");
            if (conditionLog == null) {
                return;
            }
            RoundNodeData.NodeParamInfo nodeParamInfo = new RoundNodeData.NodeParamInfo("conditionResult", "String",conditionLog);
            // Replaces the output list with a single "conditionResult" entry typed "String";
            // Collections.singletonList is immutable, so nothing can be appended to this list
            // afterwards.
            nodeInfo.setOutputParams(Collections.singletonList(nodeParamInfo));
            return;
        }
        // 处理普通节点
        if (recordInputParams) {
            // 过滤掉Session分组的入参
            for (ParamDefinition paramDef : action.getInputParamsWithoutSessionGroup()) {
                // Ordinary nodes skip session-group params on both the input and the output side.
                addVariableInfo(e, action, nodeInfo.getInputParams(), paramDef);
            }
        }

        if (recordOutputParams) {
            for (ParamDefinition paramDef : action.getOutputParamsWithoutSessionGroup()) {
                addVariableInfo(e, action, nodeInfo.getOutputParams(), paramDef);
            }
        }
    }

    /**
     * Returns empty for any action that is neither a SetVariableAction nor a
     * SetSessionVariableAction. Each mapper's input is recorded under the source path's output
     * param name, or the target path's when there is no source path.
     */
    public static Optional<RoundNodeData> createSetVariableActionInParam(Execution e, Flow gaiFlow, Action action, String nodeId, int executionId) {
        /**
         * 创建SetVariableAction中输入变量
         */
        if (!(action instanceof SetVariableAction) && !(action instanceof SetSessionVariableAction)) {
            // Any other action type yields an empty Optional.
            return Optional.empty();
        }

        // 创建ActionInfo，先设置节点类型
        RoundNodeData nodeInfo = new RoundNodeData(action.getClass().getName(), nodeId, String.valueOf(action.getBlockNodeId()), executionId);
        if (action instanceof SetVariableAction) {
            List<SetVarMapper> setParamMap = ((SetVariableAction) action).getSetParamMap();
            if (setParamMap != null) {
                for (SetVarMapper setVarMapper : setParamMap) {
                    // Each mapper's source is read from its in path; when the in path is null the
                    // mapper's constant value is recorded instead, typed STRING.
                    addVariableInfo(e, gaiFlow, nodeInfo.getInputParams(), setVarMapper.getInParamPath(),sourceParamName(setVarMapper), setVarMapper.getContantValue());
                }
            }
        }

        if (action instanceof SetSessionVariableAction) {
            List<SetSessionVarMapper> setParamMap = ((SetSessionVariableAction) action).getSetParamMap();
            if (setParamMap != null) {
                for (SetSessionVarMapper setVarMapper : setParamMap) {
                    addVariableInfo(e, gaiFlow, nodeInfo.getInputParams(), setVarMapper.getInParamPath(),sourceParamName(setVarMapper), setVarMapper.getContantValue());
                }
            }
        }

        // 设置节点在流程中的位置
        Object nodeIdAt = e.getRuntime().getRootMemory().getProperty("NODE_ID_AT_" + nodeId);
        // Same position lookup as in createActionInfo, with the same NumberFormatException on a
        // non-numeric value.
        if (nodeIdAt != null) {
            nodeInfo.setNodeAt(Integer.parseInt(nodeIdAt.toString()));
        }


        return Optional.of(nodeInfo);

    }
    /**
     * Appends to the output params of the given nodeInfo and returns that same object. Entries are
     * named after the source path's output param name, or the target path's when there is no
     * source path.
     */
    public static RoundNodeData updateSetVariableActionOutParam(Execution e, Flow gaiFlow, Action action, RoundNodeData nodeInfo) {

        // For plain set-variable nodes the output is read from each mapper's out path, so it
        // reflects the target variable.
        if(action instanceof SetVariableAction){
            List<SetVarMapper> setParamMap = ((SetVariableAction) action).getSetParamMap();
            if(setParamMap != null){
                for(SetVarMapper setVarMapper : setParamMap){
                    addVariableInfo(e, gaiFlow, nodeInfo.getOutputParams(), setVarMapper.getOutParamPath(),sourceParamName(setVarMapper), setVarMapper.getContantValue());
                }
            }
        }

        if( action instanceof SetSessionVariableAction ){
            List<SetSessionVarMapper> setParamMap = ((SetSessionVariableAction) action).getSetParamMap();
            if(setParamMap != null){
                for(SetVarMapper setVarMapper : setParamMap){
                    // The loop variable is declared as SetVarMapper over a list of
                    // SetSessionVarMapper, so it is cast back here to reach the variable
                    // operation.
                    SetSessionVarMapper setSessionVarMapper = (SetSessionVarMapper) setVarMapper;

                    if(setSessionVarMapper.getVariableOp() == VariableOpEnum.append){
                        // For the append operation the in path is read instead of the out path; if
                        // that in path is null, the constant value is recorded.
                        addVariableInfo(e, gaiFlow, nodeInfo.getOutputParams(), setVarMapper.getInParamPath(),sourceParamName(setVarMapper), setVarMapper.getContantValue());
                    }else{

                        addVariableInfo(e, gaiFlow, nodeInfo.getOutputParams(), setVarMapper.getOutParamPath(),sourceParamName(setVarMapper), setVarMapper.getContantValue());

                    }
                }
            }
        }

        return nodeInfo;
    }
    /**
     * 添加变量信息到列表
     *
     * @param e           执行上下文
     * @param action      当前元素
     * @param paramInfos 参数信息列表
     * @param paramDef    元素
     */
    private static void addVariableInfo(Execution e, Action action, List<RoundNodeData.NodeParamInfo> paramInfos, ParamDefinition paramDef) {
        // The value comes from the shared param manager, the type text from
        // convertDisplayedParamType, and the stored value from the definition's forJson. Any
        // exception drops just this parameter after a debug log.
        try {
            // 获取参数值
            Object value = paramManager.getParamValue(e, action, paramDef);

            // 创建参数信息
            RoundNodeData.NodeParamInfo nodeParamInfo = new RoundNodeData.NodeParamInfo(
                    paramDef.getName(),
                    convertDisplayedParamType(paramDef),
                    paramDef.forJson(value)
            );

            // 添加到参数信息列表
            paramInfos.add(nodeParamInfo);
        } catch (Exception ex) {
            // 如果获取参数值失败，记录日志但不中断流程
            log.debug("Failed to get value for param: " + paramDef.getName(), ex);
        }
    }

    // add paramPath paramName outputParamConstantValue 作为入参，从而更新参数信息列表
    private static void addVariableInfo(Execution e, Flow gaiFlow, List<RoundNodeData.NodeParamInfo> paramInfos, NodeParamPath paramPath, String paramName, String outputParamConstantValue) {
        // With a path, the value is read by path and the definition is looked up by output param
        // name among PUBLIC and PRIVATE params on the action whose id is the path's node id; if no
        // definition matches, nothing is added. Without a path, a STRING-typed entry holds the
        // constant value. Any exception is caught and logged at debug level.
        try {
            if(paramPath != null){

                // 从流程中找到paramPath对应的paramDef
                Object value = paramManager.getParamValueByPath(e, paramPath);
                Action refAction = gaiFlow.findActionById(paramPath.getNodeIdAtInt());
                Optional<ParamDefinition> refParamDefinition = refAction.getParamByName(paramPath.getOutputParamName(), ParamVisibility.PUBLIC, ParamVisibility.PRIVATE);
                refParamDefinition.ifPresent(paramDef -> {
                    // 创建参数信息
                   RoundNodeData.NodeParamInfo nodeParamInfo = new RoundNodeData.NodeParamInfo(
                            paramName,
                            convertDisplayedParamType(paramDef),
                            paramDef.forJson(value)
                    );
                     paramInfos.add(nodeParamInfo);
                });
            }else{
                RoundNodeData.NodeParamInfo nodeParamInfo = new RoundNodeData.NodeParamInfo(
                        paramName,
                        ParamType.STRING.getDesc(),
                        outputParamConstantValue
                );
                // 添加到参数信息列表
                paramInfos.add(nodeParamInfo);
            }

        } catch (Exception ex) {
            // 如果获取参数值失败，记录日志但不中断流程
            if(paramPath != null){
                log.debug("Failed to get value for param: " + paramPath.getOutputParamName(), ex);
            }else{
                log.debug("paramPath is null: ", ex);
            }

        }
    }



    /**
     * Prefers the in path's output param name and falls back to the out path's; with in path "a"
     * and out path "b" it gives "a", with only out path "b" it gives "b", and with neither it
     * gives null.
     */
    private static String sourceParamName(SetVarMapper mapper) {
        NodeParamPath path = mapper.getInParamPath() != null ? mapper.getInParamPath() : mapper.getOutParamPath();
        return path == null ? null : path.getOutputParamName();
    }

    /**
     * Null gives "UNKNOWN"; arrays get a display string built from their item type, message params
     * their message type's value, and every other definition its type's description.
     */
    private static String convertDisplayedParamType(ParamDefinition paramDefinition) {
        if (paramDefinition == null) {
            return "UNKNOWN";
        }
        if (paramDefinition instanceof ArrayParamDefinition) {
            ArrayParamDefinition arrayParamDefinition = (ArrayParamDefinition) paramDefinition;
            ParamType itemType = arrayParamDefinition.getItemDefinition().getType();
            return GaiFieldTypeInitUtils.buildDisplayedArrayType(itemType);
        }
        if (paramDefinition instanceof MessageParamDefinition) {
            return ((MessageParamDefinition) paramDefinition).getMessageType().getValue();
        }
        return paramDefinition.getType().getDesc();
    }


}
